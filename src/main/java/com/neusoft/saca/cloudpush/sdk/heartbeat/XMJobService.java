/*
 * Exposes a job scheduler entry point through a plain Service: on API 21 and up, onCreate builds
 * an inner JobService, passes it to ReflectUtil.init with "attachBaseContext" and this service,
 * and keeps its binder. onBind returns that binder, or an empty Binder on older versions. When a
 * job starts, the inner service starts CloudPushService with a timer action and posts a message
 * that finishes the job. The static service field holds the live instance from onCreate until
 * onDestroy, so getService returns null outside that span.
 */
package com.neusoft.saca.cloudpush.sdk.heartbeat;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.timer.CloudPushAlarm;
import com.neusoft.saca.cloudpush.sdk.util.ReflectUtil;

public class XMJobService extends Service {
	private IBinder iBinder = null;

	static Service service;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			iBinder = new Api21JobService(this).binder;
		}
		service = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		service = null;
	}

	static Service getService(){
		return service;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (iBinder != null) {
			return iBinder;
		} else {
			return new Binder();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static class Api21JobService extends JobService {
		Binder binder = null;
		private Handler handler;

		Api21JobService(Service service) {
			ReflectUtil.init(this, "attachBaseContext", service);
			// onBind is called once here and its binder cached; the outer service hands out this
			// same object on every bind.
			binder = (Binder) onBind(null);
		}

		@Override
		public boolean onStartJob(JobParameters params) {
			Intent xmpush = new Intent(this, CloudPushService.class);
			xmpush.setAction("com.xiaomi.push.timer");
			xmpush.setPackage(getPackageName());
			startService(xmpush);
			if (handler == null) {
				handler = new MyHandler(this);
			}
			Message message = Message.obtain(handler, 1, params);
			handler.sendMessage(message);
			// Returning true keeps the job running until the posted message calls jobFinished,
			// which therefore runs only after this method has returned.
			return true;
		}

		@Override
		public boolean onStopJob(JobParameters params) {
			return false;
		}

		private static class MyHandler extends Handler {
			JobService jobService;

			MyHandler(JobService jobService) {
				this.jobService = jobService;
			}

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					JobParameters jp = (JobParameters) msg.obj;
					jobService.jobFinished(jp, false);
					// Only job id 1 restarts the alarm; passing false to jobFinished asks the
					// scheduler not to reschedule.
					if (jp.getJobId() == 1) {
						CloudPushAlarm.startAlarm(false);
					}
				}
			}
		}
	}
}
