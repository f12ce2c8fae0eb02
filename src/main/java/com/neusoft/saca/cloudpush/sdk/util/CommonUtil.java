/*
 * Reads app settings from the manifest meta-data each time they are asked for, and keeps the
 * device token, access-node address and debug flag in volatile statics so any thread sees the
 * latest value set.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * 云推送的设置与运行状态
 */
public class CommonUtil {

	/** 应用标识，AndroidManifest.xml 的 meta-data */
	private static final String META_APPKEY = "CLOUDPUSH_APPKEY";
	/** 断线后是否自动重连，meta-data，缺省为是 */
	private static final String META_AUTO_CONNECT = "CLOUDPUSH_AUTO_CONNECT";

	/**
	 * Process-wide and in memory only; they stay null or false until a setter runs.
	 */
	private static volatile String deviceToken;
	private static volatile String connectionURL;
	private static volatile boolean debugMode;

	public static String getDefaultManuFacturer(Context context) {
		return Build.MANUFACTURER;
	}

	public static boolean autoConnect(Context context) {
		Bundle metaData = getMetaData(context);
		// Missing meta-data and a missing key both count as true, so auto reconnect is on unless
		// it is set to false.
		return metaData == null || metaData.getBoolean(META_AUTO_CONNECT, true);
	}

	public static String getAppKey(Context context) {
		Bundle metaData = getMetaData(context);
		return metaData == null ? null : metaData.getString(META_APPKEY);
	}

	/**
	 * Returns null instead of throwing when the package lookup fails; both callers treat null as
	 * no settings.
	 */
	private static Bundle getMetaData(Context context) {
		try {
			return context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 服务器分配的设备标识 */
	public static String getDeviceToken(Context context) {
		return deviceToken;
	}

	public static void setDeviceToken(String token) {
		deviceToken = token;
	}

	/** 接入节点地址 */
	public static String getConnectionURL() {
		return connectionURL;
	}

	public static void setConnectionURL(String url) {
		connectionURL = url;
	}

	public static void setDebugMode(boolean flag) {
		debugMode = flag;
	}

	public static boolean debugMode() {
		return debugMode;
	}

	/** 离线消息回执地址 */
	public static String getOfflineURL(Context context, String http) {
		if (http == null) {
			return null;
		}
		return (http.endsWith("/") ? http : http + "/") + "offline";
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service, no active network, or a network not yet connected all
		// yield false.
		return info != null && info.isConnected();
	}
}
