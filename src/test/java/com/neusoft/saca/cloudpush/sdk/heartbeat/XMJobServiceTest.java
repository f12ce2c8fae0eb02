/*
 * Checks under Robolectric that running XMJobService's job with CloudPushAlarm's job id starts
 * CloudPushService and leaves a new pending job, again for XMJobService, that waits at least five
 * minutes.
 */
package com.neusoft.saca.cloudpush.sdk.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.timer.CloudPushAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMJobServiceTest {

    @Test
    public void jobStartsThePushServiceAndRearmsTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPushAlarm.init(app);
        XMJobService service = Robolectric.buildService(XMJobService.class).create().get();
        // The job is driven through the binder returned by onBind, the same IJobService interface
        // the system scheduler uses.
        IJobService job = IJobService.Stub.asInterface(service.onBind(new Intent()));

        // Only the job id is set; every other argument is null, zero or false.
        job.startJob(new JobParameters(null, null, CloudPushAlarm.JOB_ID, null, null, null, 0, false, false, false, null, null, null));
        // Job callbacks run on the main looper, so it is drained before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CloudPushService.class.getName(), started.getComponent().getClassName());
        JobInfo next = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(CloudPushAlarm.JOB_ID);
        assertEquals(XMJobService.class.getName(), next.getService().getClassName());
        // 5 * 60 * 1000 = 300000 ms, five minutes.
        assertEquals(5 * 60 * 1000, next.getMinLatencyMillis());
    }
}
