/*
 * Subscribes the device to BLE beacon messages through the Nearby Messages API and receives the
 * matches as broadcasts to this receiver. trySubscribe checks the Play services package and the
 * app's location grants, then replaces any earlier subscription registered under the same
 * PendingIntent. When Nearby fires that intent, onReceive hands it back to the Messages client,
 * whose listener forwards each found message's bytes to WorkService. Errors on either path are
 * logged and swallowed, so callers only see the boolean from trySubscribe.
 */
package com.my.tracker.work;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Tasks;
import com.my.tracker.b;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public final class MessageReceiver extends BroadcastReceiver {

    /**
     * Try subscribe to beacon messages by using Google Nearby API.
     */
    static boolean trySubscribe(@NonNull final Context context) {
        // Any throwable, including a failed Tasks.await, becomes false, and then
        // WorkService.subscribe does not schedule the next alarm. An early return inside subscribe
        // after a failed check still counts as true here.
        try {
            NearbySubscriber.subscribe(context);
            return true;
        } catch (final Throwable throwable) {
            b.c("MessageReceiver: error occurred while subscribing: " + throwable.toString());
            return false;
        }
    }

    @Override
    public void onReceive(@NonNull final Context context, @Nullable final Intent intent) {
        // Exceptions are caught here because an exception escaping onReceive would crash the app
        // process.
        try {
            NearbySubscriber.handleMessageIntent(context, intent);
        } catch (final Throwable throwable) {
            b.c("MessageReceiver: error occurred while processing intent: " + throwable.toString());
        }
    }

    /**
     * Subscribes to beacon messages through the Nearby Messages API with a PendingIntent
     * and forwards found messages to WorkService.
     */
    static final class NearbySubscriber {

        /**
         * Matches iBeacon advertisements whose proximity UUID is either of the two listed values.
         * Major and minor are passed as null, so any major and minor values match.
         */
        @NonNull
        private static final MessageFilter beaconFilter = new MessageFilter.Builder()
            .includeIBeaconIds(UUID.fromString("f8752345-2187-6533-2198-743672190023"), null, null)
            .includeIBeaconIds(UUID.fromString("3c934fe7-bb09-4e7f-aa29-a5524fcd1528"), null, null)
            .build();

        /**
         * BLE_ONLY limits discovery to Bluetooth Low Energy scanning. The filter above limits
         * which messages are reported.
         */
        @NonNull
        private static final SubscribeOptions subscribeOptions = new SubscribeOptions.Builder()
            .setStrategy(Strategy.BLE_ONLY)
            .setFilter(beaconFilter)
            .build();

        /**
         * subscribe and handleMessageIntent share this object, so both get a Messages client built
         * with the same options.
         */
        @NonNull
        private static final MessagesOptions messagesOptions = new MessagesOptions.Builder()
            .setPermissions(2)
            .build();

        @SuppressWarnings("RedundantThrows")
        static void subscribe(@NonNull final Context context) throws Exception {
            // ensure that Google Play Service is exist
            final PackageInfo pi = findGmsPackage(context);
            // Each failed check returns without a subscription and without throwing.
            if (pi == null) {
                return;
            }
            // ensure that Google Play Services has RECORD_AUDIO granted if it requests it
            if (!hasRecordAudioPermission(pi)) {
                return;
            }
            // ensure that application has access to location
            final PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // From API 29, location access in the background needs ACCESS_BACKGROUND_LOCATION.
            // That extra grant is required only when the process is not judged to be in the
            // foreground.
            if (Build.VERSION.SDK_INT >= 29) {
                if (!isAppInForeground(context)) {
                    if (pm.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
            }
            // subscribe via PendingIntent
            final Intent messageIntent = new Intent(context, MessageReceiver.class)
                .setAction("com.my.tracker.work.MESSAGE");
            // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every call.
            // That is what lets the unsubscribe below match the subscription made on an earlier
            // run.
            final PendingIntent messageCallback = PendingIntent.getBroadcast(
                context,
                0,
                messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            );
            final MessagesClient client = Nearby.getMessagesClient(context, messagesOptions);
            // Removes any subscription left from a previous run before registering a new one.
            // Tasks.await blocks, so this must run off the main thread, and a failed task throws
            // up to trySubscribe.
            Tasks.await(client.unsubscribe(messageCallback));
            Tasks.await(client.subscribe(messageCallback, subscribeOptions));
        }

        static void handleMessageIntent(@NonNull final Context context,
                                        @Nullable final Intent intent) throws Exception {
            // Ignores a null intent and any broadcast whose action differs from the one set in
            // subscribe.
            if (intent == null || !"com.my.tracker.work.MESSAGE".equals(intent.getAction())) {
                return;
            }
            final MessagesClient client = Nearby.getMessagesClient(context, messagesOptions);
            // handleIntent reads the Nearby result carried by the intent and calls the listener
            // for the messages it reports.
            client.handleIntent(intent, new MessageFoundListener(context));
        }

        /**
         * Returns false only when Play services requests RECORD_AUDIO and the grant flag is not
         * set. It returns true when the permission is not requested, and also below API 16, where
         * the grant flags do not exist.
         */
        private static boolean hasRecordAudioPermission(@NonNull final PackageInfo pi) {
            if (Build.VERSION.SDK_INT < 16) {
                return true;
            }
            final String[] permissions = pi.requestedPermissions;
            for (int i = 0; i < permissions.length; i++) {
                if (!permissions[i].equals("android.permission.RECORD_AUDIO")) {
                    continue;
                }
                // requestedPermissionsFlags runs parallel to requestedPermissions, so index i
                // holds the grant state for the matching name.
                return (pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED)
                    == PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
            return true;
        }

        @Nullable
        private static PackageInfo findGmsPackage(@NonNull final Context context) {
            // GET_PERMISSIONS makes each PackageInfo carry the permission arrays that
            // hasRecordAudioPermission reads. Null means the Play services package is not in the
            // returned list.
            final List<PackageInfo> list = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (final PackageInfo pi : list) {
                if (pi.packageName.equals("com.google.android.gms")) {
                    return pi;
                }
            }
            return null;
        }

        /**
         * Looks for the running process whose name equals the package name, ignoring case, and
         * counts only IMPORTANCE_FOREGROUND as foreground. A null manager or no matching process
         * counts as background, so subscribe then requires the background location grant.
         */
        private static boolean isAppInForeground(@NonNull final Context context) {
            final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            final String mainPkg = context.getPackageName();
            final List<ActivityManager.RunningAppProcessInfo> processes =
                manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (mainPkg.equalsIgnoreCase(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
            return false;
        }

        /**
         * Holds the application context weakly, so a message found after that context is gone is
         * dropped rather than forwarded.
         */
        static final class MessageFoundListener extends MessageListener {

            @NonNull
            private final WeakReference<Context> contextRef;

            MessageFoundListener(@NonNull final Context context) {
                this.contextRef = new WeakReference<>(context.getApplicationContext());
            }

            @Override
            public void onFound(final Message message) {
                final Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                // Passes the raw content bytes on; WorkService.trackMessage later accepts only
                // 20-byte payloads.
                WorkService.handleMessage(message.getContent(), context);
            }
        }
    }
}
