/*
 * Keeps a repeating wake-up cycle with AlarmManager. scheduleNextWork sets a one-shot alarm one
 * period ahead that broadcasts to this receiver. onReceive asks WorkService to subscribe, and
 * WorkService calls scheduleNextWork again only when trySubscribe reports success. The period is
 * read once from an integer resource, raised to at least five minutes, and cached for the life of
 * the process.
 */
package com.my.tracker.work;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.my.tracker.b;

public final class WorkReceiver extends BroadcastReceiver {

    /**
     * Null until first computed. The volatile field plus the lock below make the lazily read value
     * visible across threads.
     */
    @Nullable
    private static volatile Integer cachedPeriod = null;

    /**
     * Set calling of WorkReceiver by AlarmManager with help of PendingIntent.
     */
    public static void scheduleNextWork(@NonNull final Context context) {
        final AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (manager == null) {
            b.a("WorkReceiver: manager is null");
            return;
        }

        // create int value for next calling from resources
        if (cachedPeriod == null) {
            // The second null test inside the lock stops two threads that both saw null from
            // reading the resource twice.
            synchronized (WorkReceiver.class) {
                if (cachedPeriod == null) {
                    try {
                        final Resources resources = context.getResources();
                        final int resId = resources.getIdentifier(
                            "my_tracker_work_period",
                            "integer",
                            context.getPackageName()
                        );
                        // getIdentifier returns 0 when no such resource exists, and the default
                        // below then applies. For example, a resource value of 60000 becomes
                        // max(60000, 300000) = 300000 ms.
                        if (resId != 0) {
                            cachedPeriod = Math.max(resources.getInteger(resId), 5 * 60 * 1000);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Covers both a missing resource and an exception while reading it, so
                // cachedPeriod is non-null once this block ends.
                if (cachedPeriod == null) {
                    cachedPeriod = 5 * 60 * 1000; // 5 minutes
                }
            }
        }

        // create PendingIntent
        final Intent unitIntent = new Intent(context, WorkReceiver.class)
            .setAction("com.my.tracker.work.UNIT");
        // FLAG_CANCEL_CURRENT invalidates the PendingIntent made by an earlier call before a new
        // one is created for this alarm.
        final PendingIntent unitCallback = PendingIntent.getBroadcast(
            context,
            0,
            unitIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        );

        // calculate calling time
        final long workTime = System.currentTimeMillis() + cachedPeriod;

        // set call
        if (Build.VERSION.SDK_INT < 19) {
            manager.set(AlarmManager.RTC_WAKEUP, workTime, unitCallback);
        } else if (Build.VERSION.SDK_INT < 23) {
            manager.setExact(AlarmManager.RTC_WAKEUP, workTime, unitCallback);
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, workTime, unitCallback);
        }

        b.a("WorkReceiver: next work will start at time: " + workTime);
    }

    @Override
    public void onReceive(@NonNull final Context context, @Nullable final Intent intent) {
        // Rejects null and foreign actions, so only the alarm's own broadcast starts work.
        if (intent == null || !"com.my.tracker.work.UNIT".equals(intent.getAction())) {
            b.a("WorkReceiver: intent is null or wrong action");
            return;
        }

        b.a("WorkReceiver: work started");

        // Hands the blocking subscribe step to the service, since a receiver's onReceive runs on
        // the main thread.
        WorkService.scheduleSubscribe(context);
    }
}
