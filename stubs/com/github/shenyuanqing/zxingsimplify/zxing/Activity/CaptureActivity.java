/*
 * Stand-in for the zxing-simplify scanner screen. The camera is a device that cannot run here:
 * the frame it would capture is read from the image file camera_frame.png in the app's external
 * cache folder, and decoded with zxing. A code found returns RESULT_OK with "barCode" and the
 * caller's "origin", "scan_qrcode_callback" and "scan_qrcode_params"; no code returns
 * RESULT_CANCELED.
 */
package com.github.shenyuanqing.zxingsimplify.zxing.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class CaptureActivity extends Activity {

    public static final String FRAME_FILE = "camera_frame.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = decode(new File(getExternalCacheDir(), FRAME_FILE));
        if (code == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent caller = getIntent();
            setResult(RESULT_OK, new Intent()
                    .putExtra("barCode", code)
                    .putExtra("origin", caller.getStringExtra("origin"))
                    .putExtra("scan_qrcode_callback", caller.getStringExtra("scan_qrcode_callback"))
                    .putExtra("scan_qrcode_params", caller.getStringExtra("scan_qrcode_params")));
        }
        finish();
    }

    private static String decode(File frame) {
        Bitmap bitmap = frame.exists() ? BitmapFactory.decodeFile(frame.getAbsolutePath()) : null;
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
