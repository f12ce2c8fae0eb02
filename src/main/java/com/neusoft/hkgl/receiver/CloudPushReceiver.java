/*
 * Receives cloud push broadcasts, drops any whose APPKEY extra is not a suffix of the locally
 * stored app key, then branches on the action. Registration rewrites the extras with the device
 * token and access node URL, logs the token and posts a BindPushTokenEvent. Unregistration stops
 * the push service, and a custom message is logged and parsed. A notification broadcast shows a
 * system notification whose tap is routed to CloudPushClickReceiver with the raw message JSON. The
 * static notifyId counter is shared by every instance and is advanced once per notification shown.
 */
package com.neusoft.hkgl.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.neusoft.hkgl.R;
import com.neusoft.hkgl.event.BindPushTokenEvent;
import com.neusoft.hkgl.logger.LogUtils;
import com.neusoft.hkgl.ui.activity.MainActivity;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;

/**
 * 云推送 接收广播类
 *
 *
 */
public class CloudPushReceiver extends BroadcastReceiver {

    /** Tag */
    private static final String TAG = "CloudPushReceiver";

    /** 日期格式 */
    private static final String FORMAT_DATE = "yyyy/MM/dd HH:mm:ss";

    /** 通知id */
    private static int notifyId = 0;

    /** 默认标题 */
    private static final String title = "CCTV-News";

    /** 日期转化 */
    private static final SimpleDateFormat datefmt = new SimpleDateFormat(FORMAT_DATE);

    /**
     * 接收广播
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // 接收Bundle消息
        Bundle extras = intent.getExtras();

        // All extras are logged before the app key check, so rejected broadcasts still appear in
        // the log.
        Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(context, extras, false));

        String appKey = intent.getStringExtra("APPKEY");
        Log.d(TAG, "onReceive - appKey = " + appKey);
        // The check below passes only when APPKEY is non-empty and the local key ends with it:
        // with a local key of "ABC123", "123" and "ABC123" pass while "12" fails.
        String localAppKey = SacaCloudPush.getAppkey(context);

        // 校验应用标识
        if (appKey == null || appKey.isEmpty() || localAppKey == null || !localAppKey.endsWith(appKey)) {
            Log.d(TAG, "onReceive - appKey mismatch, ignored");
            return;
        }

        // 注册成功，获得DeviceToken。
        if ("com.neusoft.saca.cloudpush.sdk.REGISTRATION".equals(intent.getAction())) {

            // 获得注册结果消息
            String message = intent.getStringExtra("EXTRA_MESSAGE");
            // 获得附加信息
            String extra = intent.getStringExtra("EXTRA_EXTRA");
            // 解析消息
            AckMessage ackMessage = JsonUtil.fromJson(message, AckMessage.class);
            // 解析deviceToken
            String deviceToken = extras.getString("DEVICE_TOKEN");
            // This summary text is written into EXTRA_EXTRA and also sent to LogUtils.
            String strDeviceToken = "注册成功。tokenID : " + deviceToken;

            // 清理Bundle数据
            extras.putString("EXTRA_MESSAGE", null);
            // The bundle is rewritten in place: EXTRA_MESSAGE is cleared, DEVICE_TOKEN is kept,
            // and EXTRA_EXTRA is replaced by the summary text.
            extras.putString("DEVICE_TOKEN", deviceToken);
            extras.putString("EXTRA_EXTRA", strDeviceToken);
            // The access node URL comes from the ack message parsed out of EXTRA_MESSAGE, so it is
            // read before that key is cleared in the bundle.
            extras.putString("ANC_URL", ackMessage.getAccessNodeURL());

            processCustomMessage(context, extras);
            LogUtils.i(strDeviceToken);
            // Notifies EventBus subscribers that the device token was obtained.
            EventBus.getDefault().post(new BindPushTokenEvent(true));

        }
        // 反注册成功。
        else if ("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION".equals(intent.getAction())) {

            // 获得反注册结果消息
            String message = intent.getStringExtra("EXTRA_MESSAGE");
            // The unregistration result text becomes the new EXTRA_EXTRA value below.
            String strLog = "反注册成功。 " + message;

            // 停止服务
            SacaCloudPush.stopPush(context.getApplicationContext());

            // 清理Bundle数据
            extras.putString("EXTRA_MESSAGE", null);
            extras.putString("EXTRA_EXTRA", strLog);

            processCustomMessage(context, extras);
            Log.d(TAG, "反注册成功。");

        }
        // 消息推送
        else if ("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED".equals(intent.getAction())) {
            // The custom message JSON is read from the bundle and then parsed into a
            // CloudPushMessage; a null result is skipped.
            String message = extras.getString("EXTRA_MESSAGE");
            Log.d(TAG, "接收到推送下来的自定义消息: " + message);

            processCustomMessage(context, extras);

            CloudPushMessage cloudPushMessage = JsonUtil.fromJson(message, CloudPushMessage.class);

            if (cloudPushMessage != null) {
                cloudPushMessage.getType();
            }
        }
        // 接收通知
        else if ("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "接收到推送下来的通知");

            // The raw JSON string is handed to setNotificationView, which parses it itself and
            // stores it unchanged in the click intent.
            String message = extras.getString("EXTRA_MESSAGE");
            extras.getLong("EXTRA_NOTIFICATION_ID");

            // 打印message 消息
            printBundle(context, extras, false);

            // 通知
            setNotificationView(context, message);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 自定义消息处理（暂无实现）
     *
     * @param context Android应用上下文
     * @param bundle Android Extras
     */
    private void processCustomMessage(Context context, Bundle bundle) {

    }

    /**
     * 打印全部Bundle信息
     *
     * @param context
     * @param bundle
     * @return
     */
    private String printBundle(Context context, Bundle bundle, boolean showMessage) {

        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // EXTRA_NOTIFICATION_ID is held as a long, so it is read with getLong; every other key
            // is read with getString, which gives null for non-string values.
            if (key.equals("EXTRA_NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getLong(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }

        return sb.toString();
    }

    /**
     * 显示气氛通知
     *
     * @param context
     * @param cloudPushMessage
     */
    private void setMoodView(Context context, CloudPushMessage cloudPushMessage) {

        if (cloudPushMessage == null || context == null) {
            return;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CloudPushClickReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(cloudPushMessage.getTitle())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId++, notification);

    }

    /**
     * 通知显示
     *
     * @param context 应用程序上下文
     * @param message 通知消息
     */
    private void setNotificationView(Context context, String message) {

        // A message that does not parse returns early, so no notification is shown.
        CloudPushMessage cloudPushMessage = JsonUtil.fromJson(message, CloudPushMessage.class);
        if (cloudPushMessage == null || context == null) {
            return;
        }

        // CloudPushClickReceiver reads this "message" extra and parses it again when the
        // notification is tapped.
        Intent intent = new Intent(context, CloudPushClickReceiver.class);
        intent.putExtra("message", message);

        // 每条通知用自己的请求码，点击时带的是它自己的消息
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification's title and text come straight from the parsed message.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(cloudPushMessage.getTitle())
                .setContentText(cloudPushMessage.getContent())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The post-increment gives the notification the same number used above as the request
        // code, then advances the counter: the first notification uses 0 for both, the next 1. The
        // static counter starts again at 0 in a new process.
        notificationManager.notify(notifyId++, notification);

    }

    /**
     * 创建气氛的PendingIntent
     *
     * @param context 应用程序上下文
     * @param moodImg 气氛图片id
     */
    private PendingIntent makeMoodIntent(Context context, int moodImg) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("moodimg", moodImg);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

}
