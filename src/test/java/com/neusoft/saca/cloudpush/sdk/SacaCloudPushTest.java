/*
 * Exercises the push SDK against a PushServer over real sockets, through SacaCloudPush.init and
 * the ICloudPushService bound by PushTestBase. That base also clears the SDK's static state before
 * each test, so every registration starts fresh. Each test registers first, then drives the server
 * with push, resend, setKeys, drop or heartbeat. It waits on the broadcasts the SDK sends under
 * the SDK prefix, on server counters such as acks, pings and connections, or on alarms the SDK
 * schedules. alarm() finds a scheduled PendingIntent by its intent action, so a test can check
 * that it exists or fire it by hand.
 */
package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.neusoft.saca.cloudpush.sdk.message.MessageType;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.PathUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class SacaCloudPushTest extends PushTestBase {

    @Test
    public void registerConnectsAndBroadcastsTheToken() {
        // register returns only after the REGISTRATION broadcast exists and the server counts one
        // connection.
        String token = register(false);
        assertEquals(server.devices(APP_KEY).get(0), token);
        assertTrue(server.isOnline(token));
        Intent intent = broadcasts(SDK + "REGISTRATION").get(0);
        // The broadcast is limited to the app's package and tagged with the app key.
        assertEquals("com.neusoft.hkgl", intent.getPackage());
        assertEquals(APP_KEY, intent.getStringExtra("APPKEY"));
    }

    @Test
    public void textMessageIsDeliveredOncePerIdAndAcked() throws Exception {
        String token = register(false);
        // push returns the message id, which the server adds to acks once the client acknowledges
        // it.
        long id = server.push(token, "TXT", "hello", "world", null, -1);
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 1 && server.acks.contains(id));
        // Resending the same id is acknowledged again, giving two acks, but causes no second
        // MESSAGE_RECEIVED. settle leaves time for a late duplicate to show up.
        server.resend(token, id);
        waitFor(() -> server.acks.size() == 2);
        settle();
        assertEquals(1, broadcasts(SDK + "MESSAGE_RECEIVED").size());
        assertTrue(broadcasts(SDK + "MESSAGE_RECEIVED").get(0).getStringExtra("EXTRA_MESSAGE").contains("\"content\":\"world\""));
    }

    @Test
    public void notificationMessageIsBroadcastAsNotification() throws Exception {
        String token = register(false);
        // A NOTIFICATION goes to NOTIFICATION_RECEIVED instead of MESSAGE_RECEIVED, and the SDK
        // posts one system notification for it.
        server.push(token, "NOTIFICATION", "news", "body", null, -1);
        waitFor(() -> broadcasts(SDK + "NOTIFICATION_RECEIVED").size() == 1);
        assertTrue(broadcasts(SDK + "MESSAGE_RECEIVED").isEmpty());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void encryptedMessageWaitsForKeysThenTriesTheSecondKey() throws Exception {
        String token = register(false);
        // Keys and salts are given as colon-separated pairs. With two pairs, one ACTION_PASSWORD
        // request is enough, and the message arrives decrypted with its title and body.
        server.setKeys(APP_KEY, "old-key:new-key", "old-salt:new-salt");
        server.push(token, "TXT", "secret title", "secret body", null, 1);
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 1);
        assertEquals(1, broadcasts(SDK + "ACTION_PASSWORD").size());
        String message = broadcasts(SDK + "MESSAGE_RECEIVED").get(0).getStringExtra("EXTRA_MESSAGE");
        assertTrue(message, message.contains("\"content\":\"secret body\"") && message.contains("secret title"));
    }

    @Test
    public void undecryptableMessageIsDeliveredAfterThreeRetries() throws Exception {
        String token = register(false);
        // After pushing, the server's keys are swapped for pairs that do not match the first set.
        server.setKeys(APP_KEY, "key-a", "salt-a");
        server.push(token, "TXT", "t", "c", null, 0);
        server.setKeys(APP_KEY, "key-b:key-c", "salt-b:salt-c");
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 1);
        settle();
        // Four ACTION_PASSWORD broadcasts means the first request plus three retries. The message
        // is then delivered anyway, still marked "encrypt":1.
        assertEquals(4, broadcasts(SDK + "ACTION_PASSWORD").size());
        assertTrue(broadcasts(SDK + "MESSAGE_RECEIVED").get(0).getStringExtra("EXTRA_MESSAGE").contains("\"encrypt\":1"));
    }

    @Test
    public void imageThumbnailAndVideoFrameAreSavedBeforeTheBroadcast() throws Exception {
        String token = register(false);
        // Only a PNG signature is needed, since the bytes are compared, not decoded.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String thumb = server.putFile("thumb.png", png);
        // A 64-byte file already sits at the thumbnail path for message id 1, and the download
        // must overwrite it with the served bytes.
        File stale = new File(PathUtil.getLocalPathFile(MessageType.IMAGE, APP_KEY, 1, thumb));
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[64]);
        long image = server.push(token, "IMAGE", "pic", "{\"dataList\":[{\"thumbnailUrl\":\"" + thumb + "\"}]}", null, -1);
        // The first pushed message gets id 1, so the stale file is at exactly this message's path.
        assertEquals(1, image);
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 1);
        assertArrayEquals(png, Files.readAllBytes(new File(PathUtil.getLocalPathFile(MessageType.IMAGE, APP_KEY, image, thumb)).toPath()));

        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        String video = server.putFile("clip.mp4", new byte[]{0, 0, 0, 1});
        // the device's decoder: Robolectric's getFrameAtTime() returns the frame added at time 1
        ShadowMediaMetadataRetriever.addFrame(video, new java.util.HashMap<>(), 1, frame);
        long id = server.push(token, "VIDEO", "clip", "{\"dataList\":[{\"mainUrl\":\"" + video + "\"}]}", null, -1);
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 2);
        // The saved video thumbnail is 160 by 160, made from the 320x240 red frame.
        Bitmap saved = BitmapFactory.decodeFile(PathUtil.getLocalPathFileVideoThn(APP_KEY, id));
        assertEquals(160, saved.getWidth());
        assertEquals(160, saved.getHeight());
    }

    @Test
    public void unregisterIsBroadcast() throws Exception {
        String token = register(false);
        // Unregistering removes the device on the server and clears the token held by the service.
        service.unregister(server.url(), new RegInfo(APP_KEY, app.getPackageName(), token));
        waitFor(() -> broadcasts(SDK + "UNREGISTRATION").size() == 1);
        assertTrue(server.devices(APP_KEY).isEmpty());
        assertEquals(null, service.getDeviceToken());
    }

    @Test
    public void heartbeatIsAnsweredAndADroppedSocketReconnects() throws Exception {
        String token = register(false);
        // The first connect broadcasts ACTION_CONNECTION_OPEN once. A server heartbeat sent after
        // the heartbeat alarm is scheduled is answered, which the pings counter shows.
        assertEquals(1, broadcasts(SDK + "ACTION_CONNECTION_OPEN").size());
        waitFor(() -> alarm(com.neusoft.saca.cloudpush.sdk.heartbeat.HeartbeatService.ACTION_HEARTBEAT) != null);
        server.heartbeat();
        waitFor(() -> server.pings.get() == 1);

        // Dropping the socket schedules a reconnect alarm instead of reconnecting at once. Firing
        // that alarm by hand opens a second connection and sends a second ACTION_CONNECTION_OPEN.
        server.drop(token);
        waitFor(() -> alarm(SacaCloudPush.ACTION_RECONNECT) != null);
        assertFalse(server.isOnline(token));
        alarm(SacaCloudPush.ACTION_RECONNECT).send();
        waitFor(() -> server.isOnline(token) && server.connections.get() == 2);
        waitFor(() -> broadcasts(SDK + "ACTION_CONNECTION_OPEN").size() == 2);
    }

    @Test
    public void messagesPushedWhileOfflineAreAckedToTheOfflineUrl() throws Exception {
        String token = register(false);
        server.drop(token);
        waitFor(() -> alarm(SacaCloudPush.ACTION_RECONNECT) != null);
        // Pushed while the client is offline. After a manual connect with the same token, the
        // message is acknowledged to the offline URL and then broadcast.
        long id = server.push(token, "TXT", "later", "body", null, -1);
        service.connect(com.neusoft.saca.cloudpush.sdk.util.CommonUtil.getConnectionURL(), token, null, true);
        waitFor(() -> server.offlineAcks.contains(id));
        waitFor(() -> broadcasts(SDK + "MESSAGE_RECEIVED").size() == 1);
    }

    @Test
    public void debugModeNotifiesEachEvent() throws Exception {
        // In debug mode the SDK posts notifications for its own events: at least two appear after
        // registration, and each pushed message adds exactly one more.
        String token = register(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() >= 2);
        int before = shadowOf(nm).size();
        server.push(token, "TXT", "debug", "body", null, -1);
        waitFor(() -> shadowOf(nm).size() == before + 1);
    }

    @Test
    public void withoutAutoConnectAClosedSocketIsBroadcast() throws Exception {
        // Sets CLOUDPUSH_AUTO_CONNECT to false in the app's manifest metadata before init. A
        // dropped socket then ends in ACTION_CONNECTION_CLOSED, and no reconnect alarm is
        // scheduled.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("CLOUDPUSH_AUTO_CONNECT", false);
        String token = register(false);
        server.drop(token);
        waitFor(() -> broadcasts(SDK + "ACTION_CONNECTION_CLOSED").size() == 1);
        settle();
        assertEquals(null, alarm(SacaCloudPush.ACTION_RECONNECT));
    }

    private android.app.PendingIntent alarm(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. The first one whose saved intent has
            // this action is returned, or null if none is scheduled.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }
}
