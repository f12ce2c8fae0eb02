/*
 * Drives MainActivity under Robolectric and checks its three WebView tabs and the JavaScript
 * bridge they share. Before each test, start() builds a fresh, fully set-up activity. tab(i) reads
 * the i-th child of the main_content container, and bridge(i) fetches the object that tab
 * registered as "javascriptInterface", so calling it acts like the page calling the app. Answers
 * go back to a page as a javascript: URL loaded into that tab, so most checks read the shadow
 * WebView's last loaded URL. Activities the app starts are read from the shadow activity, and
 * their results are fed back with receiveResult.
 */
package com.neusoft.hkgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.shenyuanqing.zxingsimplify.zxing.Activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.ui.activity.CommonWebActivity;
import com.neusoft.hkgl.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can drive later lifecycle steps, as the pause().resume() call in the first
     * test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume and makes the activity visible, so every tab has
        // already loaded its start page when a test body begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Tabs are found by position only: 0 loads home, 1 loads my and 2 loads money, as the URL
     * checks in the first test show.
     */
    private WebView tab(int index) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(index);
    }

    private WebCallBack bridge(int index) {
        // The cast only works if the tab registered a WebCallBack under exactly this name.
        return (WebCallBack) shadowOf(tab(index)).getJavascriptInterface("javascriptInterface");
    }

    @Test
    public void tabsLoadTheirPagesAndCallTheCloseCallbackOnResume() {
        // Each tab loads its own path on the configured server, and the explicit port 443 stays in
        // the URL.
        assertEquals("https://apps.server.example:443/home", shadowOf(tab(0)).getLastLoadedUrl());
        assertEquals("https://apps.server.example:443/my", shadowOf(tab(1)).getLastLoadedUrl());
        assertEquals("https://apps.server.example:443/money", shadowOf(tab(2)).getLastLoadedUrl());
        assertTrue(tab(0).isShown());
        WebViewClient client = shadowOf(tab(0)).getWebViewClient();
        // A link to the app's own host returns false, so the tab loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(tab(0), "https://apps.server.example/news"));
        // A link to another host returns true and is opened by a separate Intent that carries the
        // URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(tab(0), "https://other.example/x"));
        assertEquals(Uri.parse("https://other.example/x"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.tv_tab_money).performClick();
        // Idling the main looper runs any work the click posted before tab visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(tab(2).isShown());
        assertFalse(tab(0).isShown());

        // openNewView takes JSON with title, url and callback, and the callback name is kept for
        // the tab that asked.
        bridge(2).openNewView("{\"title\":\"Pay\",\"url\":\"https://pay.example/p?a=1\",\"callback\":\"onBack\"}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        // Because the URL already has a query, deviceType=android is appended with &. The page
        // opens in CommonWebActivity.
        assertEquals("https://pay.example/p?a=1&deviceType=android", next.getStringExtra("url"));
        // Pausing and resuming plays the return from the opened page. On resume the kept callback
        // runs in tab 2, the tab that asked, not in tab 0.
        controller.pause().resume();
        assertEquals("javascript:onBack()", shadowOf(tab(2)).getLastLoadedUrl());
    }

    @Test
    public void notifyReLoadReloadsTheNamedTab() {
        // Any tab may send notifyReLoad. Only the tab named in the JSON reloads ("my" is index 1),
        // and the sending tab does not.
        bridge(0).notifyReLoad("{\"tab\":\"my\"}");
        assertEquals(1, shadowOf(tab(1)).getReloadInvocations());
        assertEquals(0, shadowOf(tab(0)).getReloadInvocations());
        bridge(1).notifyReLoad("{\"tab\":\"home\"}");
        assertEquals(1, shadowOf(tab(0)).getReloadInvocations());
    }

    @Test
    public void getDeviceInfoGivesThePushTokenOrTheDeviceId() {
        // With no push token saved, deviceId is the ANDROID_ID followed directly by Build.SERIAL.
        bridge(0).getDeviceInfo("{\"callback\":\"onInfo\"}");
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertTrue(shadowOf(tab(0)).getLastLoadedUrl().startsWith("javascript:onInfo(\"{'deviceId':'" + androidId + Build.SERIAL + "','appVersion':'1.0'"));
        // Saving pushToken through the bridge makes later getDeviceInfo calls report that token as
        // deviceId.
        bridge(0).saveValueByKey("{\"key\":\"pushToken\",\"value\":\"hw-123\"}");
        bridge(0).getDeviceInfo("{\"callback\":\"onInfo\"}");
        String info = shadowOf(tab(0)).getLastLoadedUrl();
        // The info is single-quoted JSON inside a double-quoted argument, and systemVersion is the
        // SDK level.
        assertTrue(info, info.contains("'deviceId':'hw-123'") && info.contains("'systemVersion':'" + Build.VERSION.SDK_INT + "'"));
    }

    @Test
    public void valuesAreKeptButReservedKeysAreNeitherWrittenNorRead() {
        // The saved value holds double quotes. The callback argument escapes them with backslashes
        // so the javascript: string stays valid.
        bridge(0).saveValueByKey("{\"key\":\"city\",\"value\":\"HK \\\"1\\\"\"}");
        bridge(0).getValueByKey("{\"key\":\"city\",\"callback\":\"onValue\"}");
        assertEquals("javascript:onValue(\"HK \\\"1\\\"\")", shadowOf(tab(0)).getLastLoadedUrl());

        // key_token is reserved. A write to it through the bridge leaves the stored token empty,
        // and a read returns "" even after the token is set directly through HKGLPreference.
        bridge(0).saveValueByKey("{\"key\":\"key_token\",\"value\":\"forged\"}");
        HKGLPreference preference = new HKGLPreference();
        assertEquals("", preference.getToken());
        preference.putToken("secret");
        bridge(0).getValueByKey("{\"key\":\"key_token\",\"callback\":\"onValue\"}");
        assertEquals("javascript:onValue(\"\")", shadowOf(tab(0)).getLastLoadedUrl());
    }

    @Test
    public void scanFromATabReturnsTheCodeToItsPage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A 200x200 QR code for HKGL-42 is drawn pixel by pixel, black for set modules. It is then
        // saved as a PNG under CaptureActivity.FRAME_FILE in the external cache dir, which is
        // where the capture activity takes its frame in this run.
        BitMatrix matrix = new QRCodeWriter().encode("HKGL-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalCacheDir(), CaptureActivity.FRAME_FILE))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // params comes back unchanged next to the code. Its apostrophe arrives escaped as \'
        // because the callback uses single-quoted arguments.
        bridge(0).scanQrcode("{\"callback\":\"onScan\",\"params\":\"it's\"}");
        // The scan is started for a result. Its Intent builds CaptureActivity and is also the key
        // used when the result is handed back to the main activity.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("javascript:onScan('HKGL-42','it\\'s')", shadowOf(tab(0)).getLastLoadedUrl());
    }

    @Test
    public void photoFromATabGoesThroughTheFileProviderToItsPage() throws Exception {
        // optType 0 takes the camera path: an ACTION_IMAGE_CAPTURE request whose output URI uses
        // the file provider authority.
        bridge(0).selectImages("{\"optType\":\"0\",\"callback\":\"onPhoto\"}");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.neusoft.fileprovider", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        // The static lastTempImageAbsolutePath names the file the camera would fill. A small JPEG
        // is written there before RESULT_OK returns with no data.
        File photo = new File(CommonWebActivity.lastTempImageAbsolutePath);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo returns base64-encoded, and /9j/ is how JPEG bytes begin in base64. The temp
        // file is deleted once it has been sent.
        assertTrue(shadowOf(tab(0)).getLastLoadedUrl().startsWith("javascript:onPhoto('/9j/"));
        assertFalse(photo.exists());
    }
}
