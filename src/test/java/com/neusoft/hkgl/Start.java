/*
 * Runs the launched app for inspection rather than assertion and prints each step. A loopback HTTP
 * server prints the decoded query of every log request sent to HkglApi.url, and the cloudpush.url
 * system property points the SDK at a PushServer. The binder of a created CloudPushService is
 * registered, and the launcher activity is set up from the package manager's launch intent, so
 * each tab's label, visibility and URL can be listed. A token intent then goes to the HMS
 * receiver. After at most about five seconds of polling, the recorded broadcasts, the server's
 * devices for the app key and whether exactly one socket connected are printed.
 */
package com.neusoft.hkgl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.hms.support.api.push.PushReceiver;
import com.neusoft.hkgl.core.HkglApi;
import com.neusoft.hkgl.receiver.HuaWeiCloudPushReceiver;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.server.PushServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/**
 * The start: runs the app in its host, Robolectric. The push server stand-in and a front end that
 * takes the app's logs listen on loopback; the launcher activity starts, the Huawei host hands the
 * app a push token, and what the screen holds and what push did are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PushServer push = new PushServer();
        // Port 0 lets the system pick a free port, which is read back for HkglApi.url.
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            System.out.println("front end got: " + java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        front.start();
        HkglApi.url = "http://127.0.0.1:" + front.getAddress().getPort();
        System.setProperty("cloudpush.url", push.url());

        Application app = RuntimeEnvironment.getApplication();
        CloudPushService service = Robolectric.buildService(CloudPushService.class).create().get();
        // Registers the created service's binder, so the app's bindService for this component
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudPushService.class), service.onBind(new Intent()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launcher intent and is not named here.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        System.out.println("launched " + main.getClass().getName());
        int[] tabs = {R.id.tv_tab_home, R.id.tv_tab_mine, R.id.tv_tab_money};
        ViewGroup pages = main.findViewById(R.id.main_content);
        for (int i = 0; i < tabs.length; i++) {
            WebView page = (WebView) pages.getChildAt(i);
            System.out.println("tab " + ((TextView) main.findViewById(tabs[i])).getText() + (page.isShown() ? " (shown)" : "")
                    + ": " + shadowOf(page).getLastLoadedUrl());
        }

        new HuaWeiCloudPushReceiver().onReceive(app, new Intent(PushReceiver.ACTION_TOKEN).putExtra("device_token", "start-token"));
        // Polls up to 500 times with 10 ms sleeps, idling the main looper each round, until two
        // broadcasts are recorded.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("push broadcast " + broadcast.getAction() + " " + broadcast.getStringExtra("DEVICE_TOKEN"));
        }
        // A count of exactly one means the app opened a single socket to the push server.
        System.out.println("push devices registered: " + push.devices("hkgl-app-key") + ", connected: " + (push.connections.get() == 1));
        // Gives the front end time to receive a log request still in flight before both servers
        // stop.
        Thread.sleep(200);
        front.stop(0);
        push.stop();
    }
}
