/*
 * Robolectric checks of CommonWebActivity: each case opens it through open() with title, url and
 * backType extras, then drives its WebViewClient, its back handling and the WebCallBack bridge
 * object, and reads the outcome from the shadow WebView's last loaded URL, started intents, toasts
 * and dialogs. MediaProvider answers media-store queries with one file path, so the gallery case
 * can read a real file.
 */
package com.neusoft.hkgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.github.shenyuanqing.zxingsimplify.zxing.Activity.CaptureActivity;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.surface.dialog.CommonDialog;
import com.neusoft.hkgl.ui.activity.CommonWebActivity;
import com.neusoft.hkgl.ui.activity.MainActivity;
import com.neusoft.hkgl.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    private static final String URL = "https://apps.server.example/page";

    /**
     * Reassigned by each open(), so controller.pause().resume() acts on the activity opened last.
     */
    private ActivityController<CommonWebActivity> controller;

    private CommonWebActivity open(String title, String backType) {
        // setup() runs create, start and resume, so the first page load and the cookie copy have
        // happened by the time open returns.
        controller = Robolectric.buildActivity(CommonWebActivity.class, new Intent()
                .putExtra("title", title).putExtra("url", URL).putExtra("backType", backType)).setup();
        return controller.get();
    }

    private static WebCallBack bridge(CommonWebActivity activity) {
        // The bridge must be registered under the name javascriptInterface and must be a
        // WebCallBack, or the cast fails.
        return (WebCallBack) shadowOf(activity.mWebView).getJavascriptInterface("javascriptInterface");
    }

    private static String lastUrl(CommonWebActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void pageShowsTitleSyncsCookieAndRoutesLinks() {
        // The cookie is stored before the activity starts because creation copies it into the
        // cookie manager; the asserts expect URL-encoded values, with the space as "+" and the
        // inner "=" as "%3D".
        new HKGLPreference().putValueByKey("user-cookie", "sid=abc;name=a b;tok=x=y; ");
        // CookieSyncManager needs createInstance before its instance can be used.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        CommonWebActivity activity = open("Notice", "0");
        assertEquals("Notice", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(URL, lastUrl(activity));
        String cookie = CookieManager.getInstance().getCookie(URL);
        assertTrue(cookie, cookie.contains("sid=abc") && cookie.contains("name=a+b") && cookie.contains("tok=x%3Dy"));

        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
        // Every link is intercepted: a .pdf opens an external viewer typed application/pdf, a
        // non-http scheme goes to an external activity, same-host links load in this WebView, and
        // links to other hosts leave the WebView where it was.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://apps.server.example/a.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "alipayhk://pay?x=1"));
        assertEquals(Uri.parse("alipayhk://pay?x=1"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://apps.server.example/next"));
        assertEquals("https://apps.server.example/next", lastUrl(activity));
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "https://other.example/x"));
        assertEquals(Uri.parse("https://other.example/x"), shadowOf(activity).getNextStartedActivity().getData());
        // The unchanged last URL shows the other-host link did not load in the page.
        assertEquals("https://apps.server.example/next", lastUrl(activity));

        // One-element array because the anonymous handler can only change state through a final
        // reference.
        boolean[] cancelled = {false};
        // A null SslError is passed, so the client must cancel without reading the error.
        client.onReceivedSslError(activity.mWebView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void withoutATitleThePageTitleIsShown() {
        // A null title means the header shows the page's own title once loading finishes.
        CommonWebActivity activity = open(null, "0");
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, URL);
        assertEquals(activity.mWebView.getTitle(), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void backFollowsTheBackType() {
        CommonWebActivity activity = open("t", "0");
        shadowOf(activity.mWebView).setCanGoBack(true);
        // With history present, the header-left button calls goBack once and keeps the activity
        // open.
        activity.findViewById(R.id.tv_head_left).performClick();
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.mWebView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        CommonWebActivity closeOnly = open("t", "1");
        shadowOf(closeOnly.mWebView).setCanGoBack(true);
        closeOnly.onBackPressed();
        assertTrue(closeOnly.isFinishing());
        assertEquals(0, shadowOf(closeOnly.mWebView).getGoBackInvocations());

        // MainActivity is built first so the exit path has a running main screen to close.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommonWebActivity exit = open("t", "2");
        exit.findViewById(R.id.tv_head_left).performClick();
        assertTrue(exit.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bridgeOpensPagesInAppOrInTheBrowserAndGoesBack() {
        CommonWebActivity activity = open("t", "1");
        bridge(activity).openNewView("{\"title\":\"A\",\"url\":\"https://x.example/a\",\"callback\":\"onClosed\",\"way\":\"0\",\"backtype\":\"1\"}");
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://x.example/a?deviceType=android", inApp.getStringExtra("url"));
        assertEquals("1", inApp.getStringExtra("backType"));
        // Pausing and resuming mimics returning from the opened page, which is when the stored
        // callback runs as javascript:onClosed().
        controller.pause().resume();
        assertEquals("javascript:onClosed()", lastUrl(activity));

        bridge(activity).openNewView("{\"url\":\"https://x.example/b\",\"way\":\"1\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://x.example/b"), browser.getData());

        // With backType "1", backView finishes the activity.
        bridge(activity).backView();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appAlertShowsAToast() {
        // appAlert shows the JSON title as a toast; the delay field does not change the text.
        bridge(open("t", "0")).appAlert("{\"title\":\"已保存\",\"delay\":\"2\"}");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanAsksForTheCameraAndReturnsNothingWithoutACode() {
        CommonWebActivity activity = open("t", "0");
        bridge(activity).scanQrcode("{\"callback\":\"onScan\",\"params\":\"p\"}");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());
        bridge(activity).scanQrcode("{\"callback\":\"onScan\",\"params\":\"p\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge(activity).scanQrcode("{\"callback\":\"onScan\",\"params\":\"p\"}");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Started with no code to read, the scanner reports RESULT_CANCELED; feeding that back
        // leaves the page untouched, with no javascript callback loaded.
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(URL, lastUrl(activity));
    }

    /** The device's media store, as the gallery's answer is looked up in it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a case can set the path before Robolectric creates the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryImageIsSentAsBase64() throws Exception {
        CommonWebActivity activity = open("t", "0");
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        MediaProvider.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        // optType "1" picks from the gallery with ACTION_PICK.
        bridge(activity).selectImages("{\"optType\":\"1\",\"callback\":\"onPicked\"}");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("javascript:onPicked('AQID')", lastUrl(activity));
    }

    @Test
    public void wxPayIsNotSupportedHereAndAPayResultReachesThePage() {
        CommonWebActivity activity = open("t", "0");
        bridge(activity).wxPay("{\"prepayid\":\"p\",\"partnerid\":\"1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\",\"callback\":\"onPaid\"}");
        assertEquals("您當前微信版本不支持微信支付。", ShadowToast.getTextOfLatestToast());

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        entry.onResp(resp);
        assertEquals("javascript:onPaid(\"-2\")", lastUrl(activity));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void removeAllCookieClearsCookies() {
        CommonWebActivity activity = open("t", "0");
        CookieManager.getInstance().setCookie(URL, "sid=1");
        bridge(activity).removeAllCookie();
        assertNull(CookieManager.getInstance().getCookie(URL));
    }
}
