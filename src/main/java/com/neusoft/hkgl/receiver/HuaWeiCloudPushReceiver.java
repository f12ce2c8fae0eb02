/*
 * Receives Huawei push callbacks and connects them to the cloud push SDK and the app's server log.
 * When a token arrives, it initialises SacaCloudPush with that token and the cloud push URL,
 * caches the token under "pushToken", and reports the device id and token to a log endpoint on a
 * background thread. onPushState reports the connection state to the same endpoint with the same
 * shared HTTP client. Incoming payloads are decoded as UTF-8 and logged. A tapped notification is
 * cancelled before the event is passed to the superclass.
 */
package com.neusoft.hkgl.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.core.HkglApi;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.URLEncoder;

public class HuaWeiCloudPushReceiver extends PushReceiver {
    /**
     * Read from the "cloudpush.url" system property, with a built-in default when it is unset; it
     * is passed to SacaCloudPush.init as the server URL.
     */
    private String localURL = System.getProperty("cloudpush.url", "https://push.example:8083/CloudPushANC/");
    private HKGLPreference mHKGLPreference = new HKGLPreference();
    /**
     * One client instance is shared by the log threads of onToken and onPushState.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.i("HaWeiCloudPushReceiver", "token:" + token);

        SacaCloudPush.init(context, token, localURL, false);

        //添加缓存
        mHKGLPreference.putValueByKey("pushToken",token);


        try{
            // The device id is ANDROID_ID followed directly by Build.SERIAL, the same form used in
            // onPushState.
            String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    Build.SERIAL;
            final String content = device_id + ":获取华为推送的token: " +token;
            // The blocking execute() call runs on a new thread, not on the thread that delivered
            // the callback.
            new Thread(){
                @Override
                public void run() {
                    try {
                        // The text is URL-encoded as UTF-8 and sent as the msg query parameter
                        // with log_type=device; only IOException is caught inside the thread.
                        String url = String.format(HkglApi.url+"/app/app/common/jslog/savelog?msg=%s&log_type=device",
                                URLEncoder.encode(content, "UTF-8"));
                        Request request = new Request.Builder().url(url).build();

                        // The response content is ignored, and the body is closed to release the
                        // connection.
                        mOkHttpClient.newCall(request).execute().body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = new String(msg, "UTF-8");
            Log.i("HaWeiCloudPushReceiver", "content:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when decoding the payload failed.
        return true;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing pushNotifyId defaults to 0, which is taken to mean there is nothing to
            // cancel.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            extras.getString("pushMsg");
        }
        // The superclass handler runs for every event, whether or not a notification was
        // cancelled.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        try{
            String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    Build.SERIAL;
            // The status text is chosen by pushState, then sent in the same way as the token
            // report.
            final String content = device_id + ":华为推送链接状态: " + ( pushState ? "已链接" : "未链接");
            new Thread(){
                @Override
                public void run() {
                    try {
                        String url = String.format(HkglApi.url+"/app/app/common/jslog/savelog?msg=%s&log_type=device",
                                URLEncoder.encode(content, "UTF-8"));
                        Request request = new Request.Builder().url(url).build();

                        mOkHttpClient.newCall(request).execute().body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
