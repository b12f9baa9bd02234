/*
 * Uses scheduled jobs to start PrivacyService again, both when a job runs and when the system
 * stops one.
 */
package com.dorritix.applocker.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {

        Log.i(JobSchedulerService.class.getSimpleName(), "onStartJob");

        try {
            PrivacyService.startService(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // False reports the work as already finished, so no jobFinished call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            PrivacyService.startService(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // False asks the scheduler not to retry this job.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PrivacyService.startService(getApplicationContext());
    }
}
