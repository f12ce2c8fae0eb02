/*
 * Keeps push state in static fields shared by init, stopPush, the service connection and
 * SdkReceiver. init saves the token, URL and debug flag, stores the URL in the database, starts
 * the alarm and registers SdkReceiver once. It then either registers at once with an already
 * connected service or binds CloudPushService so onServiceConnected registers later. SdkReceiver
 * relays each broadcast to the service on a new thread; stopPush unregisters the receiver,
 * disconnects, unbinds and clears the service.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.heartbeat.HeartbeatService;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.timer.CloudPushAlarm;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;

/**
 * 云推送入口：绑定推送服务并向服务器注册，处理推送服务自身的广播（取密钥、重连、心跳）
 */
public class SacaCloudPush {

	private static final String TAG = "SacaCloudPush";
	public static final String ACTION_PASSWORD = "com.neusoft.saca.cloudpush.sdk.ACTION_PASSWORD";
	public static final String ACTION_RECONNECT = "com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT";

	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect or stopPush; null means
	 * not connected.
	 */
	private static ICloudPushService service;
	private static Context appContext;
	private static String serverUrl;
	private static String token;
	private static boolean debug;
	/**
	 * True while a successful bindService has not been undone, so init does not bind twice.
	 */
	private static boolean bound;
	private static BroadcastReceiver sdkReceiver;

	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ICloudPushService.Stub.asInterface(binder);
			// When init ran before the binder arrived, registration happens here.
			register();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * 启动推送：绑定推送服务，并以设备的token向 url 的服务器注册
	 */
	public static synchronized void init(Context context, String token, String url, boolean debug) {
		appContext = context.getApplicationContext();
		SacaCloudPush.token = token;
		SacaCloudPush.serverUrl = url;
		SacaCloudPush.debug = debug;
		CloudPushDatabaseManager.getInstance(appContext).setServerUrl(url);
		CloudPushAlarm.init(appContext);
		CloudPushAlarm.startAlarm(true);
		// Only one receiver exists across repeated init calls until stopPush clears it.
		if (sdkReceiver == null) {
			sdkReceiver = new SdkReceiver();
			IntentFilter filter = new IntentFilter(ACTION_PASSWORD);
			filter.addAction(ACTION_RECONNECT);
			filter.addAction(HeartbeatService.ACTION_HEARTBEAT);
			appContext.registerReceiver(sdkReceiver, filter);
		}
		// A second init with the service already connected re-registers with the new token and URL
		// right away.
		if (service != null) {
			register();
		} else if (!bound) {
			// bindService returns false when the service cannot be bound; bound then stays false
			// and the next init tries again.
			bound = appContext.bindService(new Intent(appContext, CloudPushService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	private static void register() {
		try {
			service.setDebug(debug);
			service.register(serverUrl, regInfo(token));
		} catch (RemoteException e) {
			CPLog.e(TAG, "register error", e);
		}
	}

	private static RegInfo regInfo(String deviceToken) {
		return new RegInfo(getAppkey(appContext), appContext.getPackageName(), deviceToken);
	}

	public static String getAppkey(Context context) {
		return CommonUtil.getAppKey(context);
	}

	/**
	 * 停止推送：断开连接并解除绑定
	 */
	public static synchronized void stopPush(Context context) {
		Context app = context.getApplicationContext();
		if (sdkReceiver != null) {
			app.unregisterReceiver(sdkReceiver);
			sdkReceiver = null;
		}
		if (service != null) {
			try {
				service.disconnect();
			} catch (RemoteException e) {
				CPLog.e(TAG, "disconnect error", e);
			}
		}
		if (bound) {
			app.unbindService(connection);
			bound = false;
		}
		// Cleared here as well because unbindService does not trigger onServiceDisconnected.
		service = null;
	}

	/**
	 * 推送服务自身的广播，在后台线程调用推送服务
	 */
	private static class SdkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Copied to a local so a later stopPush clearing the field cannot null it under the
			// worker thread.
			final ICloudPushService cps = service;
			if (cps == null) {
				return;
			}
			// Binder calls are moved off the main thread, where onReceive runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (ACTION_PASSWORD.equals(action)) {
							// Uses the device token from CommonUtil, not the token given to init.
							cps.password(serverUrl, regInfo(CommonUtil.getDeviceToken(appContext)));
						} else if (ACTION_RECONNECT.equals(action)) {
							cps.connect(CommonUtil.getConnectionURL(), CommonUtil.getDeviceToken(appContext), null, true);
						} else if (HeartbeatService.ACTION_HEARTBEAT.equals(action)) {
							cps.heartbeat();
						}
					} catch (RemoteException e) {
						CPLog.e(TAG, action + " error", e);
					}
				}
			}).start();
		}
	}
}
