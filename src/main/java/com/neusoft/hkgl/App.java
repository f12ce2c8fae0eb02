/*
 * Application subclass that keeps a static reference to itself, builds HkglApi.url from saved
 * preferences at startup, and records activities passed to addActivity so exit can finish those
 * not already finishing.
 */
package com.neusoft.hkgl;

import android.app.Activity;
import android.app.Application;

import com.neusoft.hkgl.cache.HKGLPreference;
import com.neusoft.hkgl.core.HkglApi;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    private static App instance;

    private final List<Activity> activities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 前端地址：IpDialog 保存的 IP 与端口
        HKGLPreference preference = new HKGLPreference();
        // Produces ip:port; with the defaults that is DEFAULT_IP, which already carries a scheme,
        // followed by ":443".
        HkglApi.url = preference.getIp(HkglApi.DEFAULT_IP) + ":" + preference.getHost(HkglApi.DEFAULT_PORT);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 关闭所有界面，退出应用
     */
    public void exit() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
