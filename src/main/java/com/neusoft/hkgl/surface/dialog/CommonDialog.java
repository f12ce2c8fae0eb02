/*
 * Confirmation dialog with a content text and OK and cancel buttons that reports the user's choice
 * to an OnCommonClick listener. The main constructor inflates dialog_common, binds the three text
 * views, applies the cancelable flag and wires both buttons. Each button calls the listener, if
 * there is one, with true for OK or false for cancel, and then dismisses the dialog. The second
 * constructor runs the first and then replaces the plain content with HTML-parsed text.
 */
package com.neusoft.hkgl.surface.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.neusoft.hkgl.R;

public class CommonDialog extends Dialog {

    private View mContainerView;
    private TextView mContentTv;
    private TextView mOkTv, mCancelTv;
    private OnCommonClick mOnCommonClick;

    /**
     * Only reachable through this(...), so every instance gets the dialog style and goes through
     * the view setup in the public constructors.
     */
    private CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public CommonDialog(Context context, String content, OnCommonClick mOnCommonClick, boolean isCancelFlag) {
        this(context, R.style.dialog);
        this.mContainerView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        setContentView(mContainerView);

        mContentTv = findViewById(R.id.tv_dialog_common_content);
        mOkTv = findViewById(R.id.tv_dialog_common_ok);
        mCancelTv = findViewById(R.id.tv_dialog_common_cancel);

        mContentTv.setText(content);
        // When false, the back key and outside touches do not close the dialog, so only the two
        // buttons can dismiss it.
        this.setCancelable(isCancelFlag);

        this.mOnCommonClick = mOnCommonClick;
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCommonClick!= null){
                    mOnCommonClick.onCommonClick(false);
                }
                dismiss();
            }
        });

        mOkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCommonClick!= null){
                    mOnCommonClick.onCommonClick(true);
                }
                dismiss();
            }
        });
    }

    /**
     * @param content 显示内容
     * @param isCancelFlag 是否点外部可取消
     */
    public CommonDialog(Context context, String content, boolean isCancelFlag, OnCommonClick onCommonClick) {
        this(context, content, onCommonClick, isCancelFlag);
        mContentTv.setText(Html.fromHtml(content));
    }

    public void setOkText(String ok){
        mOkTv.setText(ok);
    }

    public void setCancelText(String cancel){
        mCancelTv.setText(cancel);
    }

    public interface OnCommonClick{
        void onCommonClick(boolean commonflag);
    }
}
