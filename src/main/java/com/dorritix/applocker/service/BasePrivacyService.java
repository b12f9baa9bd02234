/*
 * Abstract base for the long-running privacy service. On creation it gets a watcher from
 * DogWatcher, enters the foreground by a route chosen by API level, and schedules a persisted
 * periodic job for JobSchedulerService. Each start command calls the watcher's onUpdate. On
 * destroy, PrivacyService is restarted if the watcher is still activated, before the watcher is
 * torn down. getNotificationBuilder is also used by AppLockService, so both services share one
 * channel.
 */
package com.dorritix.applocker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dorritix.applocker.R;
import com.dorritix.applocker.service.watcher.DogWatcher;
import com.dorritix.applocker.service.watcher.IDogWatcher;

public abstract class BasePrivacyService extends Service {

    /**
     * Signature permission that only this app holds. Below API 33 the app's own broadcast
     * receivers are registered with it, so other apps cannot send to them.
     */
    public static final String RECEIVER_PERMISSION = "com.dorritix.applocker.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Set in onCreate, and set again in onStartCommand if it is still null.
     */
    private IDogWatcher mWatcher;

    public BasePrivacyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no interface: clients that bind get a handle but have no calls to
        // make.
        return  new Binder();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        mWatcher = DogWatcher.getWatcher(this);

        notification();

        schedule();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(mWatcher == null){
            mWatcher = DogWatcher.getWatcher(this);
        }
        mWatcher.onUpdate();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null one from a restart still reaches onUpdate.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(mWatcher != null){
            if(mWatcher.isActivated()){
                // The restart is requested before the watcher's own onDestroy runs, while
                // isActivated still reflects its state.
                PrivacyService.startService(getApplicationContext(), new Intent(this, PrivacyService.class));
            }
            mWatcher.onDestroy();
        }
        super.onDestroy();
    }

    private void notification(){
        try {
            // Three routes: below API 18, startForeground with an empty Notification; from 18 to
            // 24, GuideOverlayService posts the notification and is started as a service; from 25,
            // the shared builder with id 1220. Any exception is printed and creation continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    super.startForeground(1220, new Notification());
                else {
                    GuideOverlayService.startEcmoServiceNotification(BasePrivacyService.this);
                    PrivacyService.startService(getApplicationContext(),
                            new Intent(BasePrivacyService.this, GuideOverlayService.class));
                }

            } else {
                startForeground(1220, getNotificationBuilder(this, true)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle("Applock")
                        .setContentText("Applock is protecting your phone")
                        .build());

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static Notification.Builder getNotificationBuilder(Context context, boolean highPriority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String channelId = "default_foreground";
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is created once, so its importance is fixed by the first caller.
            // highPriority true gives IMPORTANCE_HIGH, false gives IMPORTANCE_DEFAULT.
            if (channel == null) {
                channel = new NotificationChannel(channelId, "Applock Foreground",
                        highPriority ?
                                NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationManager.createNotificationChannel(channel);
            }
            // From API 26 the builder is bound to the default_foreground channel; below that, the
            // priority is set on the builder itself, MAX when highPriority is true and DEFAULT
            // otherwise.
            return new Notification.Builder(context, channel.getId());
        } else {
            //noinspection deprecation
            return new Notification.Builder(context)
                    .setPriority(highPriority ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT);
        }
    }

    public void schedule() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Job id 1 is fixed, so each call to schedule replaces the same job instead of adding
            // another.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getApplication(), JobSchedulerService.class));

            // Sets a period of 90000 ms (1.5 minutes). From API 24 the next call replaces it with
            // the platform's minimum period and flex.
            builder.setPeriodic(90000L);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
            }

            builder.setRequiresCharging(false);
            // The job is persisted across reboots. The schedule call below throws when a persisted
            // job lacks the boot-completed permission, and any exception from it is only printed.
            builder.setPersisted(true);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            builder.setRequiresDeviceIdle(false);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            try {
                jobScheduler.schedule(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
