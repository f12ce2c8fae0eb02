/*
 * run always cancels the heartbeat PendingIntent first and re-arms it only when the constructor's
 * stop flag is false, so switching between start and stop needs a new instance.
 */
package com.neusoft.saca.cloudpush.sdk.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

/**
 * 心跳服务：启动时设定一次心跳闹钟（ACTION_HEARTBEAT，之后由 SacaCloudPush 检查连接），停止时取消
 */
public class HeartbeatService implements Runnable {
	private static final String TAG = "HeartbeatService";
	public static final String ACTION_HEARTBEAT = "com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT";
	private static final int HEARTBEAT_INTERVAL = 60 * 1000;
	private Context context;
	private boolean stop;

	public HeartbeatService(Context context, boolean stop) {
		this.context = context;
		this.stop = stop;
	}

	public synchronized void run() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ACTION_HEARTBEAT);
		// Same action and request code 0 yield a matching PendingIntent on every run, which lets
		// cancel remove an alarm set earlier.
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, 0);
		am.cancel(pi);
		if (!stop) {
			CPLog.d(TAG, "start heartbeat alarm.");
			// One-shot: fires 60,000 ms from now on the elapsed-realtime clock and wakes the
			// device.
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL, pi);
		} else {
			CPLog.d(TAG, "stop heartbeat alarm.");
		}
	}
}
