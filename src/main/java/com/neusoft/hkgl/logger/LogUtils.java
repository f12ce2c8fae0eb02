/*
 * Wrappers over android.util.Log at debug and info level with a fixed default tag; String.valueOf
 * turns a null message into "null".
 */
package com.neusoft.hkgl.logger;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "hkgl";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
