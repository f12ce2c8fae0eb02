package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.server.PushServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the push server stand-in and lets the app bind CloudPushService, as the system would. */
public abstract class PushTestBase {

    static {
        // Android's HttpURLConnection is OkHttp's; the JVM's own refuses what FileDownloadTask does on a GET.
        try {
            java.net.URL.setURLStreamHandlerFactory(new com.squareup.okhttp.OkUrlFactory(new com.squareup.okhttp.OkHttpClient()));
        } catch (Error alreadySet) {
            // set by an earlier sandbox
        }
    }

    protected static final String APP_KEY = "hkgl-app-key";
    protected static final String SDK = "com.neusoft.saca.cloudpush.sdk.";

    protected Application app;
    protected PushServer server;
    protected ICloudPushService service;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CloudPushDatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SacaCloudPush.class, "service", null);
        ReflectionHelpers.setStaticField(SacaCloudPush.class, "bound", false);
        ReflectionHelpers.setStaticField(SacaCloudPush.class, "sdkReceiver", null);
        CommonUtil.setDeviceToken(null);
        CommonUtil.setDebugMode(false);
        server = new PushServer();
        CloudPushService cps = Robolectric.buildService(CloudPushService.class).create().get();
        service = ICloudPushService.Stub.asInterface(cps.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudPushService.class), service.asBinder());
    }

    @After
    public void stopServer() throws Exception {
        service.disconnect();
        server.stop();
    }

    /** Starts push as the app does and waits for the REGISTRATION broadcast; returns the device token. */
    protected String register(boolean debug) {
        SacaCloudPush.init(app, "hw-token", server.url(), debug);
        waitFor(() -> !broadcasts(SDK + "REGISTRATION").isEmpty() && server.connections.get() == 1);
        return broadcasts(SDK + "REGISTRATION").get(0).getStringExtra("DEVICE_TOKEN");
    }

    /** Hands a broadcast to the receivers that the manifest declares for it, as the system does. */
    protected void deliver(Intent intent) throws Exception {
        List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue("no receiver for " + intent, !receivers.isEmpty());
        for (android.content.pm.ResolveInfo info : receivers) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper a little longer, to see that nothing more arrives. */
    protected void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
