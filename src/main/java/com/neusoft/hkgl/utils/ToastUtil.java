/*
 * One static helper that forwards context and message unchanged to NToast.shortToast.
 */
package com.neusoft.hkgl.utils;

import android.content.Context;

import com.neusoft.hkgl.server.utils.NToast;

public class ToastUtil {

    public static void showShorMsg(Context context, String msg) {
        NToast.shortToast(context, msg);
    }
}
