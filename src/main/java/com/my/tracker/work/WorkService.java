/*
 * Runs beacon work in a Service, outside the broadcast receivers. From API 26, requests arrive as
 * JobScheduler jobs through JobEngine; below that, as startService intents. There are two kinds of
 * work: subscribing through MessageReceiver.trySubscribe, which on success reschedules the
 * WorkReceiver alarm, and tracking one received message. Both run on the AsyncTask thread pool.
 * Beacon events go to a Tracker held in a static weak reference that setTracker fills.
 */
package com.my.tracker.work;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;

import com.my.tracker.Tracker;
import com.my.tracker.b;

import java.lang.ref.WeakReference;

public final class WorkService extends Service {

    @NonNull
    static WeakReference<Tracker> trackerRef = new WeakReference<>(null);

    /**
     * Created only from API 26, in onCreate. onBind returns its binder so the job scheduler can
     * deliver jobs.
     */
    @Nullable
    private JobEngine jobEngine;

    @NonNull
    public static byte[] decodeBase64(@NonNull final String content) {
        // Base64.decode throws IllegalArgumentException on malformed input rather than returning
        // null.
        return Base64.decode(content, Base64.DEFAULT);
    }

    public static void setTracker(@NonNull final Tracker ref) {
        trackerRef = new WeakReference<>(ref);
    }

    public static void scheduleSubscribe(@NonNull final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // add scheduled job with JobService
                final JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler == null) {
                    return;
                }
                // Job id 911 marks subscribe work, and an override deadline of 0 lets it run at
                // once. Scheduling an id that is already pending replaces that job, and any
                // failure is swallowed by the catch below.
                final JobInfo job = new JobInfo.Builder(
                    911,
                    new ComponentName(context, WorkService.class)
                )
                    .setOverrideDeadline(0)
                    .build();
                scheduler.schedule(job);
            } else {
                // run service normally
                final Intent serviceIntent = new Intent(context, WorkService.class)
                    .setAction("com.my.tracker.work.WorkService.SUBSCRIBE");
                context.startService(serviceIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handling message delivery depends on Android API level:
     * - In case when API >= 26 the JobService is scheduled;
     * - In case when API < 26 the background service is started.
     */
    public static void handleMessage(@NonNull final byte[] content, @NonNull final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                b.a("WorkService: attempt to handle message by onStartJob");
                // add scheduled job with JobService
                final JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler == null) {
                    return;
                }
                // Transient extras can carry a byte array, which a job's persistable extras cannot
                // hold.
                final Bundle extras = new Bundle();
                extras.putByteArray("DATA", content);
                // Id 614 marks message jobs. A message scheduled before the previous one has
                // started replaces it under the same id.
                final JobInfo job = new JobInfo.Builder(
                    614,
                    new ComponentName(context, WorkService.class)
                )
                    .setOverrideDeadline(0)
                    .setTransientExtras(extras)
                    .build();
                scheduler.schedule(job);
            } else {
                b.a("WorkService: attempt to handle message by onStartCommand");
                // run service normally
                final Intent serviceIntent = new Intent(context, WorkService.class)
                    .setAction("com.my.tracker.work.WorkService.TRACK")
                    .putExtra("message", content);
                context.startService(serviceIntent);
            }
        } catch (final Throwable throwable) {
            b.a("WorkService: error occurred while transact: ", throwable);
        }
    }

    @WorkerThread
    static void trackMessage(@Nullable final byte[] content) {
        try {
            b.a("WorkService: trackMessage");

            final Tracker tracker = trackerRef.get();

            if (tracker == null) {
                b.a("WorkService: tracker reference is null");
                return;
            }

            // Only payloads of exactly 20 bytes are tracked; anything else is logged and dropped.
            if (content == null || content.length != 20) {
                b.a("WorkService: content is null or wrong lenght");
                return;
            }

            // Base64.DEFAULT appends a newline. For example, 20 bytes encode to 28 characters plus
            // that newline.
            tracker.trackBeaconEvent(Base64.encodeToString(content, Base64.DEFAULT));
        } catch (final Exception exception) {
            b.a("MessageReceiver: error occurred while accessing message content", exception);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            this.jobEngine = new JobEngine();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            b.a("WorkService: onStartCommand with action " + intent.getAction());
            // The work runs off the main thread because subscribe blocks on Tasks.await.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final String action = intent.getAction();
                    if ("com.my.tracker.work.WorkService.SUBSCRIBE".equals(action)) {
                        subscribe();
                    } else if ("com.my.tracker.work.WorkService.TRACK".equals(action)) {
                        trackMessage(intent.getByteArrayExtra("message"));
                    }
                }
            });
        }
        // The base Service result asks for a sticky restart. A restart delivers a null intent,
        // which the check above ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        // Binding exists only for the job engine; below API 26 this returns null.
        if (Build.VERSION.SDK_INT >= 26 && this.jobEngine != null) {
            return this.jobEngine.getBinder();
        }
        return null;
    }

    @WorkerThread
    void subscribe() {
        b.a("WorkService: subscribe");
        if (MessageReceiver.trySubscribe(this)) {
            WorkReceiver.scheduleNextWork(this);
        }
    }

    /**
     * Runs the scheduled subscribe and message jobs on API 26 and above.
     */
    @RequiresApi(26)
    final class JobEngine extends JobServiceEngine {

        JobEngine() {
            super(WorkService.this);
        }

        @Override
        public boolean onStartJob(final JobParameters params) {
            // The id tells a message job apart from a subscribe job, since both target this
            // service.
            final int jobId = params.getJobId();

            b.a("WorkService: onStartJob with code " + jobId);

            // Returning true means the work continues on a pool thread, which calls jobFinished
            // without asking for a reschedule. Any other id returns false and ends the job at
            // once.
            if (jobId == 614) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        trackMessage(params.getTransientExtras().getByteArray("DATA"));
                        jobFinished(params, false);
                    }
                });
                return true;
            }
            if (jobId == 911) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        subscribe();
                        jobFinished(params, false);
                    }
                });
                return true;
            }
            return false;
        }

        @Override
        public boolean onStopJob(final JobParameters jobParameters) {
            // Returning true asks the scheduler to reschedule a job that is stopped before
            // jobFinished is called.
            return true;
        }
    }
}
