/*
 * Checks the app's push receivers on both paths: HMS intents (token, state, message, notification
 * opened) and the SDK broadcasts sent by the cloud push service. PushTestBase starts a PushServer
 * and binds CloudPushService. Its deliver() hands an intent to every receiver the manifest
 * declares for it, and waitFor() idles the main looper until a condition holds. A loopback HTTP
 * server records the log requests the app sends to HkglApi.url. Notification checks use the shadow
 * NotificationManager, and appNotification() picks the app's own entry by its broadcast tap
 * intent.
 */
package com.neusoft.hkgl.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.huawei.hms.support.api.push.PushReceiver;
import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.core.HkglApi;
import com.neusoft.hkgl.event.BindPushTokenEvent;
import com.neusoft.hkgl.ui.activity.CommonWebActivity;
import com.neusoft.hkgl.ui.activity.CommonWebActivity2;
import com.neusoft.saca.cloudpush.sdk.PushTestBase;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest extends PushTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's own notification: a tap on it is a broadcast to CloudPushClickReceiver. */
    private Notification appNotification() {
        // Throws instead of returning null, so a missing notification fails with its own message.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (shadowOf(n.contentIntent).isBroadcast()) {
                return n;
            }
        }
        throw new AssertionError("no notification from the app");
    }

    @Test
    public void huaweiTokenStartsPushAndIsSavedAndLogged() throws Exception {
        // Copy-on-write because the HTTP handler thread appends while the test thread polls the
        // list.
        List<String> logs = new CopyOnWriteArrayList<>();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            // Each entry is the path plus the URL-decoded query, so the log text is matched as
            // plain characters.
            logs.add(ex.getRequestURI().getPath() + "?" + java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        front.start();
        HkglApi.url = "http://127.0.0.1:" + front.getAddress().getPort();
        System.setProperty("cloudpush.url", server.url());
        try {
            // An HMS token triggers three things checked here: push registration (one REGISTRATION
            // broadcast), saving the token under pushToken, and one device log to the front end.
            deliver(new Intent(PushReceiver.ACTION_TOKEN).putExtra("device_token", "hw-1"));
            waitFor(() -> broadcasts(SDK + "REGISTRATION").size() == 1);
            assertEquals("hw-1", new HKGLPreference().getValueByKey("pushToken"));
            waitFor(() -> logs.size() == 1);
            // Only the start and end are matched, because the text between msg= and the colon is
            // not fixed.
            assertTrue(logs.get(0), logs.get(0).startsWith("/app/app/common/jslog/savelog?msg=") && logs.get(0).endsWith(":获取华为推送的token: hw-1&log_type=device"));

            // A true push_state is sent as a second log carrying the connected-state text.
            deliver(new Intent(PushReceiver.ACTION_STATE).putExtra("push_state", true));
            waitFor(() -> logs.size() == 2);
            assertTrue(logs.get(1), logs.get(1).contains("华为推送链接状态: 已链接"));
        } finally {
            // Cleared in finally, so a failed check does not leave the property set or the server
            // running.
            System.clearProperty("cloudpush.url");
            front.stop(0);
        }

        // The message payload is logged as content:hello under the receiver's tag, as the second
        // entry under that tag in this test.
        deliver(new Intent(PushReceiver.ACTION_MESSAGE).putExtra("msg_data", "hello".getBytes("UTF-8")));
        assertEquals("content:hello", ShadowLog.getLogsForTag("HaWeiCloudPushReceiver").get(1).msg);

        // Notification 7 is posted first, so the NOTIFICATION_OPENED event with the same
        // pushNotifyId has something to cancel.
        notifications().notify(7, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        deliver(new Intent(PushReceiver.ACTION_EVENT).putExtra("event_type", "NOTIFICATION_OPENED").putExtra("pushNotifyId", 7));
        assertNull(shadowOf(notifications()).getNotification(7));
    }

    @Test
    public void registrationMakesTheVisiblePageStartPushWork() throws Exception {
        // The page is created and also made the top activity of the shadow ActivityManager's task.
        // The registration broadcast then reaches this page's WebView.
        CommonWebActivity page = Robolectric.buildActivity(CommonWebActivity.class, new Intent()
                .putExtra("title", "t").putExtra("url", "https://apps.server.example/p")).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, CommonWebActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        register(false);
        deliver(broadcasts(SDK + "REGISTRATION").get(0));
        // The device sequence is ANDROID_ID followed by Build.SERIAL, passed to startPushWork as a
        // double-quoted string.
        String deviceSeq = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        assertEquals("javascript:startPushWork(\"" + deviceSeq + "\")", shadowOf(page.mWebView).getLastLoadedUrl());

        CommonWebActivity2 other = Robolectric.buildActivity(CommonWebActivity2.class, new Intent()
                .putExtra("title", "t").putExtra("url", "https://apps.server.example/p")).setup().get();
        top.topActivity = new ComponentName(app, CommonWebActivity2.class);
        // For CommonWebActivity2, its BindPushTokenEvent handler is called directly while it is
        // the top activity, and it gives the same result.
        other.onBindPushEvent(new BindPushTokenEvent(true));
        assertEquals("javascript:startPushWork(\"" + deviceSeq + "\")", shadowOf(other.mWebView).getLastLoadedUrl());
    }

    @Test
    public void cloudPushReceiverChecksTheAppKeyShowsNotificationsAndStopsOnUnregistration() throws Exception {
        String token = register(false);
        // A TXT message plus a NOTIFICATION whose extras are a JSON array of one-key objects
        // holding the open URL and its title.
        server.push(token, "TXT", "text", "body", null, -1);
        server.push(token, "NOTIFICATION", "Title", "Content", "[{\"openUrl\":\"https://apps.server.example/n\"},{\"openUrlTitle\":\"News\"}]", -1);
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 1 && broadcasts(SDK + "NOTIFICATION_RECEIVED").size() == 1);
        // The count is taken after the SDK has already posted its own notification. Delivering
        // both broadcasts then adds exactly one, so the TXT message adds none.
        int before = shadowOf(notifications()).size();
        deliver(broadcasts(SDK + "MESSAGE_RECEIVED").get(0));
        deliver(broadcasts(SDK + "NOTIFICATION_RECEIVED").get(0));
        assertEquals(before + 1, shadowOf(notifications()).size());
        Notification shown = appNotification();
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", shown.extras.getString(Notification.EXTRA_TEXT));

        // An UNREGISTRATION for another app key is ignored, and no service connection is unbound.
        deliver(new Intent(SDK + "UNREGISTRATION").putExtra("APPKEY", "other-app").putExtra("EXTRA_MESSAGE", "{}"));
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // The real unregistration goes through the service and returns as a broadcast. Delivering
        // it unbinds exactly one connection.
        service.unregister(server.url(), new RegInfo(APP_KEY, app.getPackageName(), token));
        waitFor(() -> broadcasts(SDK + "UNREGISTRATION").size() == 1);
        deliver(broadcasts(SDK + "UNREGISTRATION").get(0));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void tappingAPushNotificationOpensItsPage() throws Exception {
        String token = register(false);
        // Two notifications are pushed, so the tap can be shown to open the first one's page
        // rather than the latest one's.
        server.push(token, "NOTIFICATION", "Title", "Content", "[{\"openUrl\":\"https://apps.server.example/n\"},{\"openUrlTitle\":\"News\"}]", -1);
        server.push(token, "NOTIFICATION", "Later", "Content", "[{\"openUrl\":\"https://apps.server.example/m\"},{\"openUrlTitle\":\"More\"}]", -1);
        waitFor(() -> broadcasts(SDK + "NOTIFICATION_RECEIVED").size() == 2);
        deliver(broadcasts(SDK + "NOTIFICATION_RECEIVED").get(0));
        // Taken before the second delivery, so it refers to the first notification.
        Notification shown = appNotification();
        deliver(broadcasts(SDK + "NOTIFICATION_RECEIVED").get(1));

        // The tap is replayed by delivering the notification's saved broadcast intent to its
        // receivers.
        deliver(shadowOf(shown.contentIntent).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("News", opened.getStringExtra("title"));
        assertEquals("https://apps.server.example/n", opened.getStringExtra("url"));
        // The page is started from the application context, so the new-task flag must be set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
