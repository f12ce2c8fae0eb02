/*
 * Handles a tap on a push notification by parsing the JSON carried in the intent's "message" extra
 * into a CloudPushMessage and opening CommonWebActivity with a URL and title taken from that
 * message's extras. Any parsing or lookup failure in startView, including a message that did not
 * parse at all, is caught and logged, so a tap with unusable data opens nothing.
 */
package com.neusoft.hkgl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.hkgl.ui.activity.CommonWebActivity;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;

/**
 * 通知 点击 接收处理类
 *
 *
 */
public class CloudPushClickReceiver extends BroadcastReceiver {

    /** 日志标签 */
    private static final String TAG = "CloudPushClickReceiver";

    /**
     * 通知 点击 接收处理
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        CloudPushMessage cloudPushMessage = JsonUtil.fromJson(message,
                CloudPushMessage.class);

        Log.d(TAG, "接收到推送下来的通知的ID: " + message);

        startView(context, cloudPushMessage);


    }

    /**
     * 启动应用跳转页面
     *
     */
    private void startView(Context context, CloudPushMessage cloudPushMessage) {
        try {

            JsonArray jsarray = null;
            JsonParser parser = new JsonParser();

            // The message's extras must be a JSON array string; an object or other value makes
            // getAsJsonArray throw, which lands in the catch below.
            jsarray = parser.parse(cloudPushMessage.getExtras()).getAsJsonArray();
            if (jsarray != null) {
                JsonObject obj = null;
                String openurl = "";
                String openurltitle = "";
                for (int ix = 0; ix < jsarray.size(); ix++) {
                    obj = jsarray.get(ix).getAsJsonObject();

                    // Elements are scanned in order and later ones overwrite earlier values;
                    // because of the else-if, an element holding both keys supplies only its
                    // openUrl. For [{"openUrl":"a"},{"openUrlTitle":"t"}] the result is url "a"
                    // and title "t".
                    if (obj.get("openUrl") != null)
                        openurl = obj.get("openUrl").getAsString();

                    else if (obj.get("openUrlTitle") != null)
                        openurltitle = obj.get("openUrlTitle").getAsString();

                }
                // Both values must be non-empty; FLAG_ACTIVITY_NEW_TASK is needed because the
                // activity is started from a receiver context rather than an activity.
                if (!openurl.isEmpty() && !openurltitle.isEmpty()) {
                    context.startActivity(new Intent(context, CommonWebActivity.class)
                            .putExtra("title", openurltitle)
                            .putExtra("url", openurl)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "推送打开界面异常: " + ex);
        }
    }
}
