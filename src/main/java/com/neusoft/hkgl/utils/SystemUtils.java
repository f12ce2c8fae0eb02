/*
 * Builds a package URI from the activity's own package name and starts the system app-details
 * settings screen for it.
 */
package com.neusoft.hkgl.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SystemUtils {

    /**
     * 打开本应用的设置界面，由用户授予权限
     */
    public static void setApplicationPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
