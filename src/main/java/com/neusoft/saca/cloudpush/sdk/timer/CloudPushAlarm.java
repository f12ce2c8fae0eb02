/*
 * Schedules XMJobService through JobScheduler, holding the application context set by init so
 * later calls need no caller context.
 */
package com.neusoft.saca.cloudpush.sdk.timer;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.neusoft.saca.cloudpush.sdk.heartbeat.XMJobService;

/**
 * 定时任务：安排 XMJobService 的任务（编号1），任务运行时启动推送服务并再次安排
 */
public class CloudPushAlarm {

	public static final int JOB_ID = 1;
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes of minimum delay for the non-immediate case.
	 */
	private static final long INTERVAL = 5 * 60 * 1000;
	private static Context context;

	public static void init(Context ctx) {
		// Keeps the application context, not an activity, so the static field does not hold a
		// short-lived screen.
		context = ctx.getApplicationContext();
	}

	/**
	 * @param now true 立即运行，false 间隔后运行
	 */
	public static void startAlarm(boolean now) {
		// Before init there is no context and the call does nothing, so init must come first.
		if (context == null) {
			return;
		}
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, XMJobService.class))
				.setMinimumLatency(now ? 0 : INTERVAL)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// With a fixed JOB_ID, a new schedule replaces any pending job with the same ID instead of
		// adding a second one.
		scheduler.schedule(job);
	}
}
