/*
 * Exposes native actions to page scripts in a WebView through @JavascriptInterface methods, each
 * taking a JSON string that Gson parses into a string map. WebView calls these methods on a
 * background thread, so work that touches the UI is posted with runOnUiThread. Results go back in
 * one of two ways. Some methods load "javascript:callback(...)" into the home fragment's WebView.
 * Others store the callback name in a static field or in the host's VIEWCLOSECALLBACK, where
 * another component can read it later. Stored values and permission-prompt state go through
 * HKGLPreference, and the constructor chosen decides which fragment, if any, receives results.
 */
package com.neusoft.hkgl.common;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neusoft.hkgl.R;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.event.FragmentReloadEvent;
import com.neusoft.hkgl.surface.dialog.CommonDialog;
import com.neusoft.hkgl.ui.activity.CommonWebActivity;
import com.neusoft.hkgl.ui.fragment.HomeFragment;
import com.neusoft.hkgl.ui.fragment.MineFragment;
import com.neusoft.hkgl.ui.fragment.MoneyFragment;
import com.neusoft.hkgl.utils.SystemUtils;
import com.neusoft.hkgl.utils.ToastUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebCallBack {
    /**
     * Read once, when the class loads.
     */
    public static final int currentSDKVersion = Build.VERSION.SDK_INT;// android平台的版本号
    public static final String SCAN_QRCODE_CALLBACK = "scan_qrcode_callback";
    public static final String SCAN_QRCODE_PARAMS = "scan_qrcode_params";
    /**
     * Request code passed to requestPermissions. The activity's onRequestPermissionsResult
     * receives this value.
     */
    public static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Instance through which startCommonWebActivity, startCaptureActivity and startTakePhoto are
     * invoked.
     */
    public CommonWebActivity commonWebActivity = new CommonWebActivity();
    public static double latitude;
    public static double longitude;
    public static String address = "";
    /**
     * Static callback names, set by selectImages and wxPay and read later by whatever handles the
     * result. Each new call overwrites the previous name.
     */
    public static String CHOOSE_IMAGE_CALLBACK = "";
    public static String WX_PAY_CALLBACK = "";
    protected Location mLastLocation;
    public static String DEVICE_INFO_CALLBACK = "";
    private Activity mActivity; // 显示的Activity
    private HKGLPreference mHKGLPreference = new HKGLPreference();
    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    private MoneyFragment moneyFragment;
    private CommonDialog mCommonDialog;

    /**
     * With no fragment, openNewView casts mActivity to CommonWebActivity, so this form needs that
     * activity type.
     */
    public WebCallBack(Activity activity){
        this.mActivity = activity;
    }

    public WebCallBack(Activity activity, HomeFragment homeFragment){
        this.mActivity = activity;
        this.homeFragment= homeFragment;
    }

    public WebCallBack(Activity activity, MineFragment mineFragment){
        this.mActivity = activity;
        this.mineFragment = mineFragment;
    }

    public WebCallBack(Activity activity, MoneyFragment moneyFragment){
        this.mActivity = activity;
        this.moneyFragment = moneyFragment;
    }

    private String getUrl(String url) {
        String s = url.contains("?") ? "&" : "?";
        return url + s + "deviceType=android";
    }

    /**
     * 后退
     */
    @JavascriptInterface
    public void backView(){
        // onBackPressed must run on the UI thread. The isFinishing check skips an activity that is
        // already closing.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    mActivity.onBackPressed();
                }

            }
        });
    }

    @JavascriptInterface
    public void closeView(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    mActivity.onBackPressed();
                }

            }
        });
    }

    /**
     * 新开一个Native
     */
    @JavascriptInterface
    public void openNewView(String params){
        // Parsing into a raw HashMap turns JSON numbers into Double, so the page must send every
        // field as a JSON string, for example "way":"0". A missing key gives null.
        HashMap<String,String> hashMap = new Gson().fromJson(params, HashMap.class);
        final String title = hashMap.get("title");
        String url = hashMap.get("url");
        final String callback = hashMap.get("callback");
        final String openWay = hashMap.get("way");    //  0-内置浏览器，1-外置浏览器
        final String backType = hashMap.get("backtype");
        String pushRefresh = hashMap.get("pushRefresh");

        // Stores the callback on the first host that is set, checked in the order home, mine,
        // money, then the activity itself.
        if(homeFragment != null){
            homeFragment.VIEWCLOSECALLBACK = callback;
        } else if (mineFragment != null) {
            mineFragment.VIEWCLOSECALLBACK = callback;
        } else if (moneyFragment != null) {
            moneyFragment.VIEWCLOSECALLBACK = callback;
        } else {
            CommonWebActivity commonWebActivity = (CommonWebActivity)mActivity;
            commonWebActivity.VIEWCLOSECALLBACK = callback;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("WebCallBack","OPEN BROWSER URL: " + url);
                // A way of "0", an unknown way or a missing way all open the in-app
                // CommonWebActivity with deviceType appended. Only "1" hands the raw URL, without
                // the suffix, to an external app through ACTION_VIEW.
                if ("0".equals(openWay)) {
                    commonWebActivity.startCommonWebActivity(mActivity,title,getUrl(url), pushRefresh, backType);
                } else if("1".equals(openWay)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mActivity.startActivity(intent);
                } else {
                    commonWebActivity.startCommonWebActivity(mActivity,title,getUrl(url), pushRefresh, backType);
                }
            }
        });
    }

    /**
     * 使用toast提示
     */
    @JavascriptInterface
    public void appAlert(String params){
        HashMap<String,String> hashMap = new Gson().fromJson(params, HashMap.class);
        String msg = hashMap.get("title");
        String time = hashMap.get("delay");

        // The toast text comes from the "title" field.
        ToastUtil.showShorMsg(mActivity,msg);
    }

    /**
     * 扫一扫二维码
     */
    @JavascriptInterface
    public void scanQrcode(String params) {
        HashMap<String, String> hashMap = new Gson().fromJson(params, HashMap.class);
        String urlParams = hashMap.get("params");
        String callback = hashMap.get("callback");

        //判断是否有相机权限
        if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && currentSDKVersion >= Build.VERSION_CODES.M) {
            // Reached only on API 23 or later when the camera permission is missing. No rationale
            // plus an earlier request means the user chose don't-ask-again, so only system
            // settings can grant it and the dialog points there. Otherwise the request is recorded
            // and made. Scanning does not start in this call either way, so the page has to call
            // again after the permission is granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA) && mHKGLPreference.getRequestPermission()) {  //请求过且不再询问：弹框引导用户去设置权限
                showAdmit();
            } else {
                mHKGLPreference.putRequestPermission(true);
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
            }
        } else {
            // Permission already held: starts the scanner on the UI thread and passes it the
            // callback name and params.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commonWebActivity.startCaptureActivity(mActivity, callback, urlParams);
                }
            });
        }
    }

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    public void getDeviceInfo(String param){
        HashMap<String,String> hashMap = new Gson().fromJson(param, HashMap.class);
        String callback = hashMap.get("callback");
        // Only a WebCallBack built with a HomeFragment replies. With any other constructor,
        // nothing is sent back.
        if (homeFragment != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // deviceId is the stored "pushToken" value. When that is absent, it falls
                        // back to ANDROID_ID joined to Build.SERIAL.
                        String valueByKey = mHKGLPreference.getValueByKey("pushToken");
                        if(valueByKey == null || "".equals(valueByKey)){
                            valueByKey = Settings.Secure.getString(mActivity.getContentResolver(),
                                    Settings.Secure.ANDROID_ID) + Build.SERIAL;
                        }
                        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
                        // Built by hand as a single-quoted object literal, which reaches the
                        // callback as one string argument, for example
                        // callback("{'deviceId':'...','appVersion':'...'}").
                        String deviceInfo = "{'deviceId':'" + valueByKey
                                + "','appVersion':'" + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName
                                + "','deviceName':'" + ""
                                + "','systemVersion':'" + sdkVersion
                                + "','systemName':'" + "Android"
                                + "','deviceType':'" + "android_mobile"
                                + "'}";
                        // Any exception, such as a failed getPackageInfo, ends the runnable
                        // without calling the callback.
                        homeFragment.mWebView.loadUrl("javascript:" + callback + "(\"" + deviceInfo + "\")");
                    }catch (Exception e){}
                }
            });
        }
    }

    @JavascriptInterface
    public void selectImages(String param){
        HashMap<String,String> hashMap = new Gson().fromJson(param, HashMap.class);
        String optType = hashMap.get("optType"); // 0拍照，1相册
        // Kept in a static field so the code that handles the photo or gallery result can find the
        // page callback.
        CHOOSE_IMAGE_CALLBACK = hashMap.get("callback");
        String maxcount = hashMap.get("count");
        String isCut = hashMap.get("isEdit");

        // Branches by API level. API 30 and above starts the camera directly. API 23 to 29 checks
        // the camera, then storage, at runtime. Below 23, permissions come with installation.
        if ("0".equals(optType)) {
            if (currentSDKVersion >= Build.VERSION_CODES.R) {
                commonWebActivity.startTakePhoto(mActivity);
            } else if (currentSDKVersion >= Build.VERSION_CODES.M) { // 6.0-10.0 的系统拍照
                int cameraPermission = mActivity.checkSelfPermission(Manifest.permission.CAMERA);
                int storagePermission = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The camera is checked before storage, so when both are missing only the camera
                // is requested in this call and the page must call again.
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA) && mHKGLPreference.getRequestPermission()) {
                        showAdmit();//请求过且不再询问：弹框引导用户去设置相机权限
                    } else {
                        mHKGLPreference.putRequestPermission(true);
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
                    }
                } else if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showAdmit();//弹框引导用户去设置存储权限
                    } else {
                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commonWebActivity.startTakePhoto(mActivity);
                        }
                    });
                }

            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commonWebActivity.startTakePhoto(mActivity);
                    }
                });
            }
        } else if ("1".equals(optType)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Static helper that opens the gallery. An optType other than "0" or "1" does
                    // nothing.
                    CommonWebActivity.startChoosePhoto(mActivity);
                }
            });
        }
    }

    /**
     * 保存
     */
    @JavascriptInterface
    public void saveValueByKey(String param) {
        Map<String, String> stringStringMap = new Gson().fromJson(param, new TypeToken<Map<String, String>>() {}.getType());
        String key = stringStringMap.get("key");
        String value = stringStringMap.get("value");
        // Reserved keys are silently ignored, so a page cannot overwrite the account, password,
        // token or permission flags.
        if (mHKGLPreference.isReservedKey(key)) {
            return;
        }
        mHKGLPreference.putValueByKey(key, value);
    }

    /**
     * 获取已保存值
     */
    @JavascriptInterface
    public void getValueByKey(String params) {
        HashMap<String,String> hashMap = new Gson().fromJson(params, HashMap.class);
        String key = hashMap.get("key");
        String callback = hashMap.get("callback");
        // A reserved key reads back as "" so stored credentials never reach the page. A missing
        // key also gives "".
        String valueByKey = mHKGLPreference.isReservedKey(key) ? "" : mHKGLPreference.getValueByKey(key);
        if (!"".equals(callback) && homeFragment != null) {
            // Example: a stored value ab"c reaches the callback as the literal "ab\"c".
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 以JS字符串字面量传递，避免值中的引号破坏脚本
                    homeFragment.mWebView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(valueByKey) + ")");
                }
            });
        }
    }

    /**
     * 事件通知
     */
    @JavascriptInterface
    public void notifyReLoad(String paramMap) {
        HashMap<String,String> hashMap = new Gson().fromJson(paramMap, HashMap.class);
        String paramTab = hashMap.get("tab");
        // Posts one event on the default EventBus for subscribers to check. "home" sets the home
        // flag, "my" and "money" both set the mine-fragment flag, and any other tab posts nothing.
        FragmentReloadEvent fragmentReloadEvent = new FragmentReloadEvent();
        if ("home".equals(paramTab)) {
            fragmentReloadEvent.setReloadHomeFragment(true);
            EventBus.getDefault().post(fragmentReloadEvent);
        } else if ("my".equals(paramTab)) {
            fragmentReloadEvent.setReloadMineFragment(true);
            EventBus.getDefault().post(fragmentReloadEvent);
        } else if ("money".equals(paramTab)) {
            fragmentReloadEvent.setReloadMineFragment(true);
            EventBus.getDefault().post(fragmentReloadEvent);
        }
    }

    /**
     * 微信支付
     */
    @JavascriptInterface
    public void wxPay(String params){
        Map<String, String> stringMap = new Gson().fromJson(params, new TypeToken<Map<String, String>>() {
        }.getType());
        String partnerid = stringMap.get("partnerid");
        String mPrepayId = stringMap.get("prepayid");
        String noncestr = stringMap.get("noncestr");
        String timestamp = stringMap.get("timestamp");
        String packageName = stringMap.get("package");
        String sign = stringMap.get("sign");
        String callback = stringMap.get("callback");
        // Kept in a static field for whatever later handles the payment result.
        WX_PAY_CALLBACK = callback;
        final String APP_ID = "YOUR_WX_APP_ID";
        final IWXAPI api = WXAPIFactory.createWXAPI(mActivity, APP_ID);

        // Payment is attempted only when the installed WeChat reports a supported API level at or
        // above this threshold. Otherwise a toast is shown.
        if (api.getWXAppSupportAPI() >= 570425345) {//判断微信客户端是否支持支付
            //调起微信支付
            PayReq request = new PayReq();//创建 支付请求 对象
            request.appId = APP_ID;
            //微信支付商户号
            request.partnerId = partnerid;
            //预支付交易会话ID
            request.prepayId = mPrepayId;
            //扩展字段
            request.packageValue = packageName;
            //随机字符串
            request.nonceStr = noncestr;
            //时间戳
            request.timeStamp = String.valueOf(timestamp);
            //签名
            request.sign = sign;
            // sendReq hands the request to the WeChat app. The payment outcome is not returned to
            // this method.
            api.sendReq(request);
        } else {
            ToastUtil.showShorMsg(mActivity, "您當前微信版本不支持微信支付。");
        }
    }

    public void showAdmit() {
        // The dialog is built once and reused, and its message is fixed at that point. It names
        // each permission whose Requested flag is still false. For example, with only the camera
        // flag true, it lists location, SD card, calling and microphone. The storage-write flag is
        // not consulted.
        if (mCommonDialog == null) {
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(mActivity.getString(R.string.app_name)).append(" 需要 ")
                    .append(mHKGLPreference.getRequestedLocation() ? "" : "獲取位置的權限").append(mHKGLPreference.getRequestedSdcard() ? "" : " 獲取SD卡存儲的權限")
                    .append(mHKGLPreference.getRequestedCall() ? "" : " 撥打電話的權限 ").append(mHKGLPreference.getRequestedAudio() ? "" : " 獲取麥克風的權限 ")
                    .append(mHKGLPreference.getRequestedCamera() ? "" : " 獲取相機的權限 ");
            mCommonDialog = new CommonDialog(this.mActivity, stringBuffer.toString(), new CommonDialog.OnCommonClick() {
                @Override
                public void onCommonClick(boolean positive) {
                    if (positive) {
                        // Positive opens the app's system permission settings through SystemUtils.
                        // Negative only hides the dialog, which keeps it for reuse.
                        SystemUtils.setApplicationPermission(mActivity);
                    } else {
                        mCommonDialog.hide();
                    }
                }
            }, false);
            mCommonDialog.setOkText("去設置");
        }
        // The dismiss listener is replaced on each call with one that does nothing.
        mCommonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Avoids calling show() again while the dialog is already showing.
        if (!mCommonDialog.isShowing()) {
            mCommonDialog.show();
        }
    }

    /**
     * 根据经纬度 取得地址资讯
     */
    private void getAddress(final double latitude, final double longitude) {
        // The blocking OkHttp call runs on its own thread. On success it sets the static address
        // field. Any failure is swallowed, so address keeps its previous value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=zh_TW")
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseUrl = response.body().string();

                        JSONObject jsonObject = new JSONObject(responseUrl);

                        JSONArray array = jsonObject.getJSONArray("results");
                        // Only the first result's formatted_address is used. An empty results
                        // array leaves address unchanged.
                        if (array.length() > 0) {
                            JSONObject subObject = array.getJSONObject(0);
                            address = subObject.getString("formatted_address");
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    //清除cookie
    @JavascriptInterface
    public void removeAllCookie() {
        // Clears every cookie in the app's WebView cookie store, which affects all WebViews in the
        // app and not just the calling page.
        CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

}
