/*
 * Robolectric checks of two dialogs and their layouts, all hosted by a bare Activity: the
 * permission prompt from WebCallBack.showAdmit, IpDialog's input checks and saved address, and the
 * rounded clipping of the dialog layouts.
 */
package com.neusoft.hkgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.core.HkglApi;
import com.neusoft.hkgl.surface.dialog.CommonDialog;
import com.neusoft.hkgl.surface.dialog.IpDialog;
import com.neusoft.hkgl.surface.widget.RoundedLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * JUnit makes a new instance per case, so each case gets its own freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void permissionDialogListsWhatIsMissingAndOpensThisAppsSettings() {
        new WebCallBack(activity).showAdmit();
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        String content = ((TextView) dialog.findViewById(R.id.tv_dialog_common_content)).getText().toString();
        assertTrue(content, content.startsWith("HKGL 需要 ") && content.contains("獲取相機的權限") && content.contains("獲取SD卡存儲的權限"));
        TextView ok = dialog.findViewById(R.id.tv_dialog_common_ok);
        assertEquals("去設置", ok.getText().toString());
        ok.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.neusoft.hkgl"), settings.getData());

        // A second prompt is cancelled: it closes, and since the earlier intent was already taken
        // off the queue, a null next intent shows that cancel started nothing.
        WebCallBack again = new WebCallBack(activity);
        again.showAdmit();
        CommonDialog second = (CommonDialog) ShadowDialog.getLatestDialog();
        second.findViewById(R.id.tv_dialog_common_cancel).performClick();
        assertFalse(second.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ipDialogRefusesEmptyFieldsAndSavesTheFrontEndAddress() {
        IpDialog dialog = new IpDialog(activity);
        dialog.show();
        EditText ip = dialog.findViewById(R.id.et_dialog_ip);
        EditText port = dialog.findViewById(R.id.et_dialog_host);
        View ok = dialog.findViewById(R.id.tv_dialog_ip_ok);
        assertEquals("https://apps.server.example", ip.getText().toString());
        assertEquals("443", port.getText().toString());

        ip.setText(" ");
        ok.performClick();
        assertEquals("ip不能为空", ShadowToast.getTextOfLatestToast());
        ip.setText("http://127.0.0.1");
        port.setText("");
        ok.performClick();
        assertEquals("端口号不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        port.setText("8080");
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://127.0.0.1", ((EditText) new IpDialog(activity).findViewById(R.id.et_dialog_ip)).getText().toString());
        App.getInstance().onCreate();
        assertEquals("http://127.0.0.1:8080", HkglApi.url);
    }

    @Test
    public void dialogLayoutsClipTheirContentToRoundedCorners() {
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        assertTrue(root instanceof RoundedLinearLayout);
        assertTrue(LayoutInflater.from(activity).inflate(R.layout.dialog_ip, null) instanceof RoundedLinearLayout);
        root.findViewById(R.id.tv_dialog_common_content).setBackgroundColor(Color.RED);
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 120);
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(100, 10));
        assertNotEquals(Color.RED, bitmap.getPixel(1, 1));
    }
}
