/*
 * Hosts a full-screen WebView page and bridges it to native features. onCreate reads the title,
 * url, refresh flag and back type from the intent extras and copies a stored cookie string into
 * the WebView cookie store. It then configures the WebView, registers WebCallBack as
 * javascriptInterface and routes the first url through MyWebViewClient. Camera, gallery and
 * QR-scan screens start with their own request codes, and onWebResult writes their results back
 * into the page by loading javascript: urls. Push-binding and pay-result events arrive through
 * EventBus, which is registered in onCreate and unregistered in onDestroy.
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
import android.os.Environment;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 *  点击后会从上个WEB界面全屏打开到一个网页
 */
public class CommonWebActivity extends BaseActivity {

    /**
     * The scan, photo and pick request codes (1005, 1006, 1007) are distinct, so onWebResult can
     * send each result to its own branch.
     */
    public static final int SCAN_QRCODE = 1005;//扫描二维码返回结果
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    private HKGLPreference mHKGLPreference = new HKGLPreference();
    /**
     * Read from the intent in onCreate: "1" makes back close this screen, "2" exits the app, and
     * any other value walks the WebView history first.
     */
    protected String backType;
    protected String url;
    protected String pushRefresh;
    protected String mTitle;
    protected String loadUrl;
    /**
     * Static, so it is shared by all instances; when it is non-empty, onResume calls the
     * JavaScript function with this name, without arguments.
     */
    public static String VIEWCLOSECALLBACK = "";
    protected boolean isConnect;
    private TextView mainTitle;
    private boolean isFirst = true;
    public WebView mWebView = null;

    /**
     * @param activity Context
     * @param title    Web界面标题
     * @param url      webUrl 跳转链接
     * @param backType 0:默认返回,1:返回本页,2:返回到首页
     * @param refresh  刷新
     */
    public void startCommonWebActivity(Activity activity, String title, String url, String refresh, String backType) {
        LogUtils.d("mydebug---", title + " ,common url : " + url);
        activity.startActivity(new Intent(activity, CommonWebActivity.class)
                .putExtra("title", title).putExtra("url", url).putExtra("pushRefresh", refresh)
                .putExtra("backType", backType));
    }

    /**
     * Starts the scanner with origin "1" and the callback and params; onWebResult expects them
     * back in the result intent so it can call the named JavaScript function.
     */
    public void startCaptureActivity(Activity activity, String callback, String params) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("origin", "1");
        intent.putExtra("scan_qrcode_callback", callback);
        intent.putExtra("scan_qrcode_params", params);
        activity.startActivityForResult(intent, SCAN_QRCODE);
    }

    public static final String IMAGEURI = "imageuri";
    public static final int TAKEPHOTO = 1006;//拍照返回结果
    /**
     * Static and set by startTakePhoto before the camera starts; onWebResult reads it for
     * TAKEPHOTO, so a newer photo request replaces the pending path.
     */
    public static String lastTempImageAbsolutePath;//临时照片的绝对路径
    public static final int PERMISSION_CAMERA_QUEST_CODE = 1008;//权限请求码

    public void startTakePhoto(Activity activity) {
        try {
            File imagePath = activity.getApplicationContext().getExternalCacheDir();
            // The camera writes the full image into this file through EXTRA_OUTPUT, not into the
            // result intent.
            File file = File.createTempFile("tempimage", ".jpg", imagePath);//创建临时文件用于保存相机拍摄的照片
            lastTempImageAbsolutePath = file.getAbsolutePath();
            Uri uri;
            //android 7.0开始不在使用file://uri共享文件了，而是使用 FileProvider函数代替  第二个参数要与manifest中provider的authorities值保持一致
            uri = FileProvider.getUriForFile(activity, "com.neusoft.fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.startActivityForResult(intent, TAKEPHOTO);
        } catch (Exception e) {
            ToastUtil.showShorMsg(activity, "打開相機異常，請稍後再試。异常信息：" + e.getMessage());
        }
    }

    public static final int CHOOSEPHOTO = 1007;//选图返回结果
    /**
     * Opens the system picker over external images; the result comes back to onWebResult as
     * CHOOSEPHOTO.
     */
    public static void startChoosePhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, CHOOSEPHOTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commonweb);
        App.getInstance().addActivity(this);
        EventBus.getDefault().register(this);

        mainTitle = findViewById(R.id.tv_title);

        LogUtils.d("mydebug---", " ,common url : " + url);
        // The extras are read without a null check, so the activity expects an intent that carries
        // them, as startCommonWebActivity builds.
        Bundle bundle = getIntent().getExtras();
        mTitle = bundle.getString("title");
        loadUrl = bundle.getString("url");
        pushRefresh = bundle.getString("pushRefresh");//是否刷新界面
        backType = bundle.getString("backType");
        if(!TextUtils.isEmpty(mTitle))mainTitle.setText(mTitle);
        // The cookie string is copied into the WebView cookie store for loadUrl before any page
        // loads, so the first request already carries it.
        String cookieStr = getCookie();
        if (!TextUtils.isEmpty(cookieStr)){
            syncCookie(loadUrl, cookieStr);
        }
        mWebView = findViewById(R.id.common_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setLoadWithOverviewMode(true);//开启页面适应
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false);//禁止文件访问
        settings.setDomStorageEnabled(true);                                //允许DOM存储
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        settings.setSupportZoom(false); // 不支持缩放
        settings.setBuiltInZoomControls(false); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccessFromFileURLs(true);

        //注册供页面调用的JS接口
        mWebView.addJavascriptInterface(new WebCallBack(this), "javascriptInterface");

        // The first url goes through shouldOverrideUrlLoading, so a PDF, a pay-app link or a
        // non-app page opens in another app instead of this WebView. Because no progress dialog
        // exists yet, the onPageFinished calls only fill in the title. The client is attached
        // afterwards, so later navigation goes through it.
        final MyWebViewClient wvClient = new MyWebViewClient();
        wvClient.onPageFinished(mWebView, loadUrl);
        wvClient.shouldOverrideUrlLoading(mWebView, loadUrl);
        wvClient.onPageFinished(mWebView, loadUrl);
        mWebView.setWebViewClient(wvClient);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 转义后放入单引号包裹的JS字符串
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added afterwards for quotes and line
        // breaks stay single: a'b becomes a\'b, whereas the reverse order would give a\\'b and end
        // the JS string early.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onWebResult(this, mWebView, requestCode, resultCode, data);
    }

    /**
     * 扫码、拍照、选图的结果回写到页面，主界面的标签共用
     */
    public static void onWebResult(Activity activity, WebView mWebView, int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_QRCODE && resultCode == Activity.RESULT_OK) {//扫描二维码
            // The scanned text and params are escaped because they are placed inside single-quoted
            // JavaScript arguments.
            String result = escapeJs(data.getStringExtra("barCode"));
            String callback = data.getStringExtra("scan_qrcode_callback");
            String params = escapeJs(data.getStringExtra("scan_qrcode_params"));
            // Origin "0" always calls scan_classify, while "1", as set by startCaptureActivity,
            // calls the page-supplied callback only when one was given.
            if ("0".equals(data.getStringExtra("origin"))) {
                mWebView.loadUrl("javascript:scan_classify('" + result + "','" + params + "')");//向js发送结果
            } else if ("1".equals(data.getStringExtra("origin"))) {
                if (!TextUtils.isEmpty(callback)) mWebView.loadUrl("javascript:" + callback + "('" + result + "','" + params + "')");//向js发送结果
            }
        } else if (requestCode == TAKEPHOTO && resultCode == Activity.RESULT_OK) {//相机拍照返回结果
            try {
                File photo = new File(lastTempImageAbsolutePath);
                if (photo.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());

                    //图片转Base64
                    String base64Pic = ImageUtils.bitmapToBase64(bitmap);
                    // The page is only called when a callback name is registered and encoding
                    // produced data; in the other cases the photo is dropped without notice,
                    // because the temp file is deleted next.
                    if (!TextUtils.isEmpty(WebCallBack.CHOOSE_IMAGE_CALLBACK) && !TextUtils.isEmpty(base64Pic)) mWebView.loadUrl("javascript:" + WebCallBack.CHOOSE_IMAGE_CALLBACK + "('" + base64Pic + "')");

                    photo.delete();//删除临时文件
                }
            } catch (Exception e) {
                ToastUtil.showShorMsg(activity,"拍照失敗，請稍後在試。" );
            }
        } else if (requestCode == CHOOSEPHOTO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    Uri uri = data.getData();
                    // The picked content URI is resolved to a file path through the MediaStore
                    // DATA column, and that file is encoded to Base64 for the same page callback
                    // that the camera branch uses.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    CursorLoader cursorLoader = new CursorLoader(
                            activity,
                            uri, filePathColumn, null, null, null);
                    Cursor cursor = cursorLoader.loadInBackground();
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    String base64Pic = ImageUtils.imageEncode(picturePath);
                    if (!TextUtils.isEmpty(WebCallBack.CHOOSE_IMAGE_CALLBACK) && !TextUtils.isEmpty(base64Pic))
                        mWebView.loadUrl("javascript:" + WebCallBack.CHOOSE_IMAGE_CALLBACK + "('" + base64Pic + "')");
                } catch (Exception e) {
                    ToastUtil.showShorMsg(activity,"選圖失敗，請稍後在試。" );
                }
            }
        }
    }

    /**
     * A non-null progressDialog marks a load in progress: onPageStarted creates it only once and
     * disables the WebView, and onPageFinished dismisses it, clears it and enables the WebView
     * again.
     */
    class MyWebViewClient extends WebViewClient {

        ProgressDialog progressDialog;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommonWebActivity.this);
                progressDialog.setMessage("努力加載中...");
                if (!isFinishing())
                    progressDialog.show();
                mWebView.setEnabled(false);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A title passed in the intent wins; the page title is used only when none was passed.
            if(TextUtils.isEmpty(mTitle))mainTitle.setText(view.getTitle());
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
                mWebView.setEnabled(true);
            }
        }

        //加载网页的地址在 shouldOverrideUrlLoading
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.endsWith(".pdf")) { // 如果是 pdf 文档则使用第三方程序打开
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
                else if (url.startsWith(ALIPAY) || url.startsWith(ALIPAYHK) || !HkglApi.isAppPage(url)){ //支付宝，及其他网站的页面（不可调用JS接口）
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }else {
                    view.loadUrl(url);
                    return true;
                }
            }catch (Exception e){
                LogUtils.d(e.toString());
                return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load of any page whose certificate check fails.
            handler.cancel();// 证书错误时取消加载
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
     * unavailable.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the page hears about it each time this
        // screen becomes visible again.
        if (!TextUtils.isEmpty(VIEWCLOSECALLBACK)) {
            mWebView.loadUrl("javascript:" + VIEWCLOSECALLBACK + "()");
        }
    }

    @Override
    public void onBackPressed() { //点击实体返回按钮
        // Same rules as onHeadLeftButtonClick, so the hardware back key and the header button
        // behave alike.
        if ("1".equals(backType)) {
            this.finish();
        } else if ("2".equals(backType)) {
            App.getInstance().exit();
        } else {
            if (mWebView.canGoBack()) {
                // 如果有上一个页面就返回
                mWebView.goBack();
            } else {
                // 否则关闭当前页面
                finish();
            }
        }
    }

    @Override
    public void onHeadLeftButtonClick(View v) { // 操作头部左按钮
        if ("1".equals(backType)) {
            this.finish();
        } else if ("2".equals(backType)) {
            App.getInstance().exit();
        } else {
            if (mWebView.canGoBack()) {
                // 如果有上一个页面就返回
                mWebView.goBack();
            } else {
                // 否则关闭当前页面
                finish();
            }
        }
    }

    /**
     * 同步cookie
     */
    public boolean syncCookie(String url, String cookie){
        // Before Lollipop the sync manager has to be created before getInstance is called below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String[] cookieArr = cookie.split(";");
        for (int i = 0; i < cookieArr.length; i++) {
            String[] pair = cookieArr[i].split("=", 2);//值中可含'='
            if (pair.length < 2) continue;//没有'='的段（如末尾的空段）不是cookie
            try {
                cookieManager.setCookie(url, pair[0] + "=" + URLEncoder.encode(pair[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        CookieSyncManager.getInstance().sync();
        String newCookie = cookieManager.getCookie(url);
        if (TextUtils.isEmpty(newCookie)){
            return false;
        }
        return true;
    }

    /**
     * Returns the cookie string stored under user-cookie; onCreate passes it to syncCookie when it
     * is not empty.
     */
    public String getCookie(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.getCookie(loadUrl);
        return mHKGLPreference.getValueByKey("user-cookie");
    }

    @Subscribe
    public void onBindPushEvent(BindPushTokenEvent event) {
        // The page is called only when binding is requested and this activity is the top activity
        // of the running task.
        if(event.isBindPushToken()){
            String topActivity = getTopActivity(this);
            if(CommonWebActivity.class.getName().equals(topActivity)){
                String brand = Build.BRAND;
                final String ANDROID_ID_DEVICEID = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String serialNo = Build.SERIAL;
                // The identifier sent to startPushWork is ANDROID_ID followed directly by
                // Build.SERIAL, placed inside double quotes.
                String deviceSeq = ANDROID_ID_DEVICEID+serialNo;
                mWebView.loadUrl("javascript:startPushWork(\"" + deviceSeq + "\")");
            }
        }
    }

    /**
     * Asks for one running task and returns the class name of its top activity; an empty task list
     * would make get(0) throw.
     */
    public static String getTopActivity(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        return runningTaskInfos.get(0).topActivity.getClassName();
    }


    /**
     * Url prefixes that shouldOverrideUrlLoading hands to an external app instead of the WebView.
     */
    private static final String ALIPAYHK = "alipayhk://";
    private static final String ALIPAY = "alipayjsbridge://";


    //微信回调处理
    @Subscribe
    public void onWxPayResultEvent(WxPayResultEvent event) {
        // The status is turned into text and passed in double quotes to the page function named by
        // WebCallBack.WX_PAY_CALLBACK.
        int payStatus = event.getPayStatus();
        Log.d(TAG, "调用脚本回写状态，函数名称:" + WebCallBack.WX_PAY_CALLBACK + "；状态：" + payStatus);
        mWebView.loadUrl("javascript:" + WebCallBack.WX_PAY_CALLBACK + "(\"" + payStatus + "\")");
        Log.d(TAG, "回写完成");
    }
}
