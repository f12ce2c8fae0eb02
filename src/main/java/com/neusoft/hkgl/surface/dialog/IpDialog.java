/*
 * Dialog that lets the user edit and save a server address and port. The constructor inflates
 * dialog_ip and prefills both fields from HKGLPreference, passing fixed defaults for when nothing
 * is stored. It also wires the buttons: cancel just dismisses, while OK validates both fields and
 * writes them back to the same preference before dismissing.
 */
package com.neusoft.hkgl.surface.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.hkgl.R;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.utils.ToastUtil;

public class IpDialog extends Dialog {

    private View mContainerView;
    private EditText mIpEt, mHostEt;
    private TextView mOk, mCancel;
    private HKGLPreference mHKGLPreference = new HKGLPreference();
    private Context context;

    public IpDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        this.mContainerView = LayoutInflater.from(context).inflate(R.layout.dialog_ip, null);
        setContentView(mContainerView);

        mIpEt = mContainerView.findViewById(R.id.et_dialog_ip);
        mHostEt = mContainerView.findViewById(R.id.et_dialog_host);
        mIpEt.setText(mHKGLPreference.getIp("https://apps.server.example"));
        mHostEt.setText(mHKGLPreference.getHost("443"));

        mCancel = mContainerView.findViewById(R.id.tv_dialog_ip_cancel);
        mOk = mContainerView.findViewById(R.id.tv_dialog_ip_ok);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is trimmed before the empty check, so a value of only spaces counts
                // as empty; the first empty field shows its toast and returns, leaving the dialog
                // open and nothing saved.
                if (TextUtils.isEmpty(mIpEt.getText().toString().trim())){
                    ToastUtil.showShorMsg(context,"ip不能为空" );
                    return;
                }
                if (TextUtils.isEmpty(mHostEt.getText().toString().trim())){
                    ToastUtil.showShorMsg(context,"端口号不能为空" );
                    return;
                }
                // Both values are stored trimmed and only after both checks have passed, so a
                // valid address is not written while the port is still empty.
                mHKGLPreference.putIp(mIpEt.getText().toString().trim());
                mHKGLPreference.putHost(mHostEt.getText().toString().trim());
                dismiss();
            }
        });
    }
}
