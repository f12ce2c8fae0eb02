/*
 * Static helpers that show Android toasts and silently skip any toast that would be pointless. The
 * short and long variants fix the duration and delegate to showToast. The int overloads resolve a
 * string resource first and then reach the String showToast, which applies the final guards before
 * calling Toast.makeText.
 */
package com.neusoft.hkgl.server.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class NToast {

	public static void shortToast(Context context, int message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void shortToast(Context context, String message) {
		// Blank text, such as a string of only spaces, is dropped here, so no empty toast appears.
		if (TextUtils.isEmpty(message) || "".equals(message.trim())){
            return;
        }
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void longToast(Context context, int message) {
		showToast(context, message, Toast.LENGTH_LONG);
	}

	public static void longToast(Context context, String message) {
		if (TextUtils.isEmpty(message) || "".equals(message.trim())){
            return;
        }
		showToast(context, message, Toast.LENGTH_LONG);
	}

	public static void showToast(Context context, int message, int duration) {
		// A null context or an Activity that is already finishing gets no toast; other Context
		// types are not checked for state.
		if (context == null
				|| (context != null && (context instanceof Activity)
						&& ((Activity) context).isFinishing())){
            return;
        }
		showToast(context, context.getString(message), duration);
	}

	public static void showToast(Context context, String message, int duration) {
		if (context == null
				|| (context != null && (context instanceof Activity)
						&& ((Activity) context).isFinishing())){
            return;
        }
		if (TextUtils.isEmpty(message) || "".equals(message.trim())){
            return;
        }
		Toast.makeText(context, message, duration).show();
	}
}
