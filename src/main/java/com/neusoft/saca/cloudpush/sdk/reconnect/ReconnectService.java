/*
 * Schedules or cancels a wake-up alarm that broadcasts ACTION_RECONNECT, choosing by the stop flag
 * given to the constructor when run() executes. Both paths do nothing when CommonUtil.autoConnect
 * is false. The delay is heartbeat times interval, and setInterval grows interval between runs.
 */
package com.neusoft.saca.cloudpush.sdk.reconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;

/**
 * @description
 *      断线重联服务类
 */
public class ReconnectService implements Runnable{
	private static final String TAG = "ReconnectService";
	private static final int MAX_INTERVAL = 15;
	private static boolean registered = false;
	private int heartbeat = 60 * 1000;
	private int interval = 1;
	private Context context;
	private boolean stop = false;

	public ReconnectService(Context context, boolean stop) {
		this.context = context;
		this.stop = stop;
	}

	public void setInterval(int nRate){
		// Each call adds one and caps at MAX_INTERVAL, so the delay climbs from 1 to 15 minutes;
		// after three calls interval is 4 and the delay 240000 ms.
		interval++;
		if(interval > MAX_INTERVAL)
			interval = MAX_INTERVAL;
	}

	public void run() {
		if(stop)
			unregister(context);
		else
			register(context);
	}

	private synchronized void register(Context context) {
		if(!CommonUtil.autoConnect(context)){
			return;
		}

		CPLog.d(TAG, "start ReconnectService alarm. interval = " + interval);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT");
		
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, 0);
		// Any alarm already set is cancelled first, so with no network the method returns with no
		// alarm pending.
		am.cancel(pi);
		if (!CommonUtil.isNetworkAvailable(context)) {
			CPLog.d(TAG, "Network Not Available.");
			return;
		}
		long triggerAtTime = SystemClock.elapsedRealtime() + (this.heartbeat * this.interval);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on the alarm fires once; older versions repeat at the same period until
            // cancelled.
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
        }else {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, this.heartbeat * this.interval, pi);
        }
	}

	private void unregister(Context context) {
		if(!CommonUtil.autoConnect(context)){
			return;
		}
		CPLog.d(TAG, "stop ReconnectService alarm.");
		Intent i = new Intent();
		i.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT");
		// Same action and request code as in register(), so this PendingIntent matches the
		// scheduled one and cancel removes it.
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
}
