/*
 * Hosts an H5 page in a WebView and gives it access to native features: scanning, camera, gallery,
 * cookies, push tokens and WeChat Pay results. onCreate reads the title, URL and back behaviour
 * from the launching intent, copies a stored cookie into the WebView's cookie store, configures
 * the WebView and sends the first URL through MyWebViewClient's routing. The start* helpers launch
 * other activities with the request codes declared here, and onActivityResult matches those codes
 * to hand results back to page JavaScript via loadUrl("javascript:..."). The static callback-name
 * fields and lastTempImageAbsolutePath are shared across instances and must be set before the
 * matching result or lifecycle call arrives.
 */
package com.neusoft.hkgl.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.shenyuanqing.zxingsimplify.zxing.Activity.CaptureActivity;
import com.neusoft.hkgl.App;
import com.neusoft.hkgl.R;
import com.neusoft.hkgl.base.BaseActivity;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.core.HkglApi;
import com.neusoft.hkgl.event.BindPushTokenEvent;
import com.neusoft.hkgl.event.WxPayResultEvent;
import com.neusoft.hkgl.logger.LogUtils;
import com.neusoft.hkgl.utils.ImageUtils;
import com.neusoft.hkgl.utils.ToastUtil;
import com.tencent.mm.opensdk.utils.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class CommonWebActivity2  extends BaseActivity{



    private static final  String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    /**
     * 扫描条形码回调的处理标识
     */
    public static final int SCAN_QRCODE = 1005;
    /**
     * 拍照回调的处理标识
     */
    public static final int TAKEPHOTO = 1006;
    /**
     * 选图回调的处理标识
     */
    public static final int CHOOSEPHOTO = 1007;

    public static final int PERMISSION_CAMERA_QUEST_CODE = 1008;
    /**H5界面关闭后，回调h5中关闭事件的方法名*/
    public static String VIEWCLOSECALLBACK = "";

    public static final String IMAGEURI = "imageuri";
    /**
     * Static so that onActivityResult can find the photo after the camera app returns; it is
     * written only by startTakePhoto.
     */
    private static String lastTempImageAbsolutePath;
    private HKGLPreference mHKGLPreference = new HKGLPreference();
    private TextView mainTitle;
    private boolean isFirst = true;

    public void startCommonWebActivity(Activity activity,String title,String loadurl,String push_refresh,String back_type){
        LogUtils.d("mydebug---", title + " ,common url : " + loadurl);
        // The extra keys here match the ones read in onCreate, and the target is
        // CommonWebActivity.
        activity.startActivity(new Intent(activity, CommonWebActivity.class)
                .putExtra("title",title)
                .putExtra("url",loadurl)
                .putExtra("pushRefresh",push_refresh)
                .putExtra("backType",back_type));
    }

    /**
     * 打开扫一扫功能
     *
     * @param activity
     * @param scanCallBack 回调处理的js方法名称
     * @param scanParams   回调的数据
     */
    public void startCaptureActivity(Activity activity, String scanCallBack, String scanParams) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        //标识扫码来源：0，从main界面webview 1,从自定义的 commonWebActivity 扫码跳转
        intent.putExtra("origin", "1");
        // onActivityResult reads these two keys back from the result intent to pick the page
        // callback and its second argument.
        intent.putExtra("scan_qrcode_callback", scanCallBack);
        intent.putExtra("scan_qrcode_params", scanParams);
        activity.startActivityForResult(intent, SCAN_QRCODE);
    }

    /**
     * 封装参数跳启照相机拍照action
     *
     * @param activity
     */
    public void startTakePhoto(Activity activity) {
        try {
            // Each call creates a uniquely named file in the external cache directory; an
            // unavailable directory or an IO error lands in the catch below.
            File tempFile = File.createTempFile("tempimage", ".jpg", activity.getApplicationContext().getExternalCacheDir());
            lastTempImageAbsolutePath = tempFile.getAbsolutePath();

            // The content URI is given to the camera as EXTRA_OUTPUT, so the full-size image is
            // written into tempFile rather than returned in the result intent.
            Uri tempUri = FileProvider.getUriForFile(this, "com.neusoft.fileprovider", tempFile);
            //拍照
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            activity.startActivityForResult(imageCaptureIntent, TAKEPHOTO);

        } catch (Exception e) {
            ToastUtil.showShorMsg(activity, "打開相機異常，請稍後再試。异常信息：" + e.getMessage());
        }
    }

    /**
     * 跳转系统相册选图
     *
     * @param activity
     */
    public static void startChoosePhoto(Activity activity) {
        //选图
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, CHOOSEPHOTO);
    }



    /**
     * Set in onCreate from the "url" extra and used for the cookie sync and the first load.
     */
    protected String loadUrl;
    public WebView mWebView = null;
    protected String mTitle;
    protected String pushRefresh;
    protected String backType;
    protected String url;
    protected boolean isConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commonweb);
        App.getInstance().addActivity(this);
        mainTitle = findViewById(R.id.tv_title);
        LogUtils.d("mydebug---", " ,common url : " + url);

        Bundle bundle = getIntent().getExtras();
        mTitle = bundle.getString("title");
        // getExtras() returns null if the intent carries no extras, so the launcher must supply at
        // least these keys.
        loadUrl=bundle.getString("url");
        pushRefresh = bundle.getString("pushRefresh");
        backType = bundle.getString("backType");

        if (!TextUtils.isEmpty(mTitle)){
            mainTitle.setText(mTitle);
        }

        // The cookie comes from the "user-cookie" preference and is written before any load, so
        // the first request already carries it.
        String cookie = getCookie();
        if (!TextUtils.isEmpty(cookie))
            syncCookie(loadUrl,cookie);

        mWebView = findViewById(R.id.common_webview);

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setLoadWithOverviewMode(true);
        // 允许JS自动打开窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        // 使用自適應螢幕大小的顯示方式
        webSetting.setUseWideViewPort(true);
        // 不支持縮放
        webSetting.setSupportZoom(false);
        // 不使用內建縮放機制
        webSetting.setBuiltInZoomControls(false);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
        webSetting.setAllowFileAccessFromFileURLs(true);

        /**
         * 调用Android方法，提供给H5用的方法，包含H5调Android扫码，拍照，选图等
         * javascriptInterface：由H5调用Android方法时，android webview的配置，这里会在js对象window中新增一个叫javascriptInterface的属性，
         * 对于上面的WebCallBack类的权限有要求：
         *                                      对于API-17 以上的，使用android.webkit.JavascriptInterface注解，声明那些方法是可以被js调用的
         *                                      对于API-17 以下的，使用public修饰的方法可被js调用
         */
        mWebView.addJavascriptInterface(new WebCallBack(this),"javascriptInterface");

        // 首页经由shouldOverrideUrlLoading加载
        MyWebViewClient client = new MyWebViewClient();
        // This direct call runs before any page has started, so progressDialog is still null and
        // only the title fallback takes effect.
        client.onPageFinished(mWebView, loadUrl);
        // Routes the first URL through the same rules as later navigation: an app page is loaded
        // here, while a PDF, an Alipay scheme or an external page is handed to another app.
        client.shouldOverrideUrlLoading(mWebView, loadUrl);
        client.onPageFinished(mWebView, loadUrl);
        mWebView.setWebViewClient(client);

    }

    /**
     * Shows a blocking progress dialog while a page loads and decides which URLs stay in this
     * WebView.
     */
    class MyWebViewClient extends WebViewClient {

        ProgressDialog progressDialog;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The null check keeps one dialog per load, and the WebView stays disabled until
            // onPageFinished dismisses it.
            if(progressDialog==null){
                progressDialog = new ProgressDialog(CommonWebActivity2.this);
                progressDialog.setMessage("努力加載中...");
                // Skipping show() on a finishing activity avoids showing a dialog attached to an
                // activity that is going away.
                if(!CommonWebActivity2.this.isFinishing())
                    progressDialog.show();
                mWebView.setEnabled(false);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Without a title extra, the page's own document title fills the header.
            if(TextUtils.isEmpty(mTitle)){
                mainTitle.setText(view.getTitle());
            }

            // The dialog is cleared only when it is showing, which also re-enables input for the
            // next onPageStarted.
            if(null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog=null;
                mWebView.setEnabled(true);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            try {
                // Matching is on the URL's end only, so "x.pdf" matches but "x.pdf?v=1" falls
                // through to the checks below.
                if(url.endsWith(".pdf")){
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    // Any failure here, such as no app handling the intent, is logged by the
                    // catch, and the URL is not loaded.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }else if (url.startsWith("alipayjsbridge://") || url.startsWith("alipayhk://") || !HkglApi.isAppPage(url)){
                    // 其他网站的页面不可调用JS接口，交给浏览器打开
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }else{
                    view.loadUrl(url);
                }
            } catch (Exception e) {
                LogUtils.d(e.toString());
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load of the failing resource instead of continuing past the
            // certificate error.
            handler.cancel(); // 证书错误时取消加载

        }


    }

    /**
     * 转义拼入js单引号字符串中的内容
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For a scan, data is read without a null check, so a RESULT_OK reply must carry an
        // intent.
        if (requestCode == SCAN_QRCODE && resultCode == RESULT_OK) {
            String scanResult = data.getStringExtra("barCode");
            String callMethod = data.getStringExtra("scan_qrcode_callback");
            String callParams = data.getStringExtra("scan_qrcode_params");
            // Origin "0" always calls the fixed page function scan_classify; origin "1" calls the
            // function name supplied to startCaptureActivity, and only when it is non-empty.
            if ("0".equals(data.getStringExtra("origin"))) {
                mWebView.loadUrl("javascript:scan_classify('" + escapeJs(scanResult) + "','" + callParams+"')");
            } else if ("1".equals(data.getStringExtra("origin"))) {
                if (!TextUtils.isEmpty(callMethod)) {
                    mWebView.loadUrl("javascript:" + callMethod + "('" + escapeJs(scanResult) + "','" + callParams+"')");
                }
            }
        } else if (requestCode == TAKEPHOTO && resultCode == RESULT_OK) {
            try {
                // If no photo path was recorded, new File(null) throws a NullPointerException and
                // the catch shows the failure toast.
                File tempFile = new File(lastTempImageAbsolutePath);
                if (tempFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    String result = ImageUtils.bitmapToBase64(bitmap);

                    // The Base64 string is passed to the page callback only when both the callback
                    // name and the encoded result are non-empty; the temp file is deleted
                    // afterwards either way.
                    if (!TextUtils.isEmpty(WebCallBack.CHOOSE_IMAGE_CALLBACK) && !TextUtils.isEmpty(result))
                        mWebView.loadUrl("javascript:" + WebCallBack.CHOOSE_IMAGE_CALLBACK + "('" + result + "')");
                    tempFile.delete();
                }
            } catch (Exception e) {
                ToastUtil.showShorMsg(this, "拍照失敗，請稍後在試。");
            }
        } else if (requestCode == CHOOSEPHOTO && resultCode == RESULT_OK) {
            if (data != null){
                try {
                    Uri uriImage = data.getData();
                    // The gallery URI is turned into a file path through the DATA column of the
                    // first row, and that path is what imageEncode reads.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    CursorLoader loader = new CursorLoader(this, uriImage, filePathColumn, null, null, null);

                    Cursor cursor = loader.loadInBackground();
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();

                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    String result = ImageUtils.imageEncode(picturePath);
                    // Uses the same callback as the camera branch, so the page gets photos and
                    // picked images through one function.
                    if (!TextUtils.isEmpty(WebCallBack.CHOOSE_IMAGE_CALLBACK) && !TextUtils.isEmpty(result))
                        mWebView.loadUrl("javascript:" + WebCallBack.CHOOSE_IMAGE_CALLBACK + "('" + result + "')");

                } catch (Exception e) {
                    ToastUtil.showShorMsg(this, "選圖失敗，請稍後在試。");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 打开H5后，必须要在当前界面的生命周期中执行H5的事件函数，来做些操作
         */
        if (!TextUtils.isEmpty(VIEWCLOSECALLBACK)) {
            mWebView.loadUrl("javascript:" + VIEWCLOSECALLBACK + "()");
        }
    }

    @Override
    public void onBackPressed() {

        // "1" closes only this screen, "2" exits the whole app, and anything else, including null,
        // walks back through web history before finishing.
        if ("1".equals(backType)) {
            finish();
        } else if ("2".equals(backType)) {
            App.getInstance().exit();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onHeadLeftButtonClick(View v) {
        if ("1".equals(backType)) {
            finish();
        } else if ("2".equals(backType)) {
            App.getInstance().exit();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * 同步一下cookie
     * @param url
     * @param cookies
     * @return
     */
    public boolean syncCookie(String url, String cookies) {
        // Before Lollipop, CookieSyncManager has to be created before CookieManager use and before
        // the sync call below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // Input like "a=1;b=x=y" yields a=1 and b=x%3Dy: the split limit of 2 keeps later '=' in
        // the value, and the value is URL-encoded as UTF-8. Whitespace around a part is kept, so "
        // b=1" stores the name " b".
        String[] cookieArr = cookies.split(";");
        for (String cookie : cookieArr) {
            // 值中可含'='；没有'='的段（如末尾的空段）不是cookie
            String[] pair = cookie.split("=", 2);
            if (pair.length < 2)
                continue;
            try {
                cookieManager.setCookie(url, pair[0] + "=" + URLEncoder.encode(pair[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        CookieSyncManager.getInstance().sync();
        // The result is true when the cookie store holds any cookie for the URL afterwards, not
        // only ones set by this call.
        if (TextUtils.isEmpty(cookieManager.getCookie(url)))
            return false;
        return true;
    }

    public String getCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.getCookie(loadUrl);
        // The value returned comes from the stored preference; the cookie manager lookup above
        // does not affect it.
        return mHKGLPreference.getValueByKey("user-cookie");
    }

    @Subscribe
    public void onBindPushEvent(BindPushTokenEvent event) {
        // Acts only when the event asks for binding and this class is the foreground activity, so
        // a WebView in the background does not receive the token.
        if (!event.isBindPushToken())
            return;
        if (!CommonWebActivity2.class.getName().equals(getTopActivity(this)))
            return;
        String brand = Build.BRAND;
        String serialNo = Build.SERIAL;
        String androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The token is the Android ID followed directly by the build serial, with no separator,
        // passed in double quotes to the page's startPushWork.
        String token = androidID + serialNo;
        mWebView.loadUrl("javascript:startPushWork(\"" + token + "\")");
    }
    /**
     * 获取手机顶部的activity，即当前看得到的界面
     *
     * @param context
     * @return
     */
    public static String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for one task and reads its top activity; the result is compared with this class's
        // name in onBindPushEvent.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        return runningTaskInfos.get(0).topActivity.getClassName();
    }

    @Subscribe
    public void onWxPayResultEvent(WxPayResultEvent event){
        int wxPayStatus = event.getPayStatus();

        Log.d(TAG, "调用脚本回写状态，函数名称:" + WebCallBack.WX_PAY_CALLBACK + "；状态：" + wxPayStatus);
        // Passes the numeric pay status as a string to the callback name stored in
        // WebCallBack.WX_PAY_CALLBACK.
        mWebView.loadUrl("javascript:" + WebCallBack.WX_PAY_CALLBACK + "(\"" + wxPayStatus + "\")");
        Log.d(TAG, "回写完成");
    }

}
