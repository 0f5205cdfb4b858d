/*
 * Robolectric tests of the beacon loop. A broadcast to WorkReceiver schedules job 911, and running
 * that job through WorkService subscribes to Nearby messages and sets the next alarm. A matching
 * beacon schedules job 614, which carries the payload in its transient extras; running 614 logs a
 * trackBeaconEvent line under the "Tracker" tag. setUp gives each test a fresh Tracker through
 * WorkService's static setter, plus a Play Services package that the subscription needs. runJob
 * plays the host's part by binding the service and idling the main looper until jobFinished
 * arrives. Beacons go in through beaconSeen on the shared MessagesClient, which the tests expect
 * to return 1 when a subscription takes the beacon and 0 otherwise.
 */
package com.my.tracker.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.my.tracker.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import helpers.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class BeaconWorkTest {

    /**
     * Beacons built with this UUID pass the subscription's filter;
     * onlyFilteredTwentyBytePayloadsAreTracked shows that a random UUID does not.
     */
    private static final UUID KNOWN = UUID.fromString("3c934fe7-bb09-4e7f-aa29-a5524fcd1528");

    private Application app;
    private JobScheduler scheduler;
    private MessagesClient nearby;
    private Tracker tracker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The same client the code under test subscribes through; tests push beacons into it with
        // beaconSeen.
        nearby = Nearby.getMessagesClient(app, null);
        tracker = new Tracker();
        // The tracker is static, so it is set afresh in each test and events tracked by one test
        // cannot be seen by the next.
        WorkService.setTracker(tracker);
        installPlayServices();
    }

    /**
     * Installs a com.google.android.gms package with RECORD_AUDIO granted;
     * subscribeNeedsPlayServicesAndFineLocation deletes it and then sees no subscription made.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.requestedPermissions = new String[]{"android.permission.RECORD_AUDIO"};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /**
     * Lays out a 20-byte id, big-endian as ByteBuffer writes by default: bytes 0-7 and 8-15 are
     * the UUID's high and low halves, 16-17 are major and 18-19 are minor. For major 7 and minor 9
     * the tail is 00 07 00 09; a value above 32767 keeps its low 16 bits through the short cast.
     */
    private static byte[] beacon(UUID uuid, int major, int minor) {
        return ByteBuffer.allocate(20).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).putShort((short) major).putShort((short) minor).array();
    }

    /**
     * Linear search of the scheduler's pending jobs; it returns null when no job has that id,
     * which onlyFilteredTwentyBytePayloadsAreTracked relies on.
     */
    private JobInfo pendingJob(int id) {
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == id) {
                return job;
            }
        }
        return null;
    }

    /**
     * The host's part: binds WorkService and runs the job as JobScheduler would, until it finishes.
     */
    private void runJob(int jobId, Bundle transientExtras) throws Exception {
        // Set by jobFinished, which may arrive from another thread, and polled by the main-looper
        // loop below.
        final AtomicBoolean finished = new AtomicBoolean();
        // Only jobFinished matters here; dequeueWork returns null so the service sees no queued
        // work items, and every other call is ignored.
        IJobCallback.Stub callback = new IJobCallback.Stub() {
            @Override public void acknowledgeGetTransferredDownloadBytesMessage(int id, int workId, long bytes) { }
            @Override public void acknowledgeGetTransferredUploadBytesMessage(int id, int workId, long bytes) { }
            @Override public void acknowledgeStartMessage(int id, boolean ongoing) { }
            @Override public void acknowledgeStopMessage(int id, boolean reschedule) { }
            @Override public JobWorkItem dequeueWork(int id) { return null; }
            @Override public boolean completeWork(int id, int workId) { return false; }
            @Override public void jobFinished(int id, boolean reschedule) { finished.set(true); }
            @Override public void updateEstimatedNetworkBytes(int id, JobWorkItem item, long down, long up) { }
            @Override public void updateTransferredNetworkBytes(int id, JobWorkItem item, long down, long up) { }
            @Override public void setNotification(int id, int notificationId, Notification notification, int policy) { }
        };
        // create() runs onCreate before onBind, in the order the system uses.
        WorkService service = Robolectric.buildService(WorkService.class).create().get();
        // Only the callback, the job id and the transient extras carry values; every other
        // argument is null, zero or false.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(
                callback, null, jobId, null, transientExtras, null, 0, false, false, false, null, null, null));
        // Returns once jobFinished has been called, or throws after MainLooper's 10-second
        // deadline.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.get();
            }
        });
    }

    /**
     * Matches the whole message, so the payload must be encoded exactly as WorkService logs it.
     */
    private boolean tracked(String data) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.equals("trackBeaconEvent: " + data)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmSubscribesAndSetsTheNextAlarm() throws Exception {
        // The broadcast alone schedules job 911; idling the main looper delivers it to
        // WorkReceiver.
        app.sendBroadcast(new Intent(app, WorkReceiver.class).setAction("com.my.tracker.work.UNIT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pendingJob(911));

        // Taken before the job runs, so an alarm that the job sets five minutes out lies at or
        // after before + 300000 ms; for before = 1,000,000, the next alarm must be at 1,300,000 or
        // later.
        long before = System.currentTimeMillis();
        runJob(911, null);

        assertEquals(1, nearby.beaconSeen(beacon(KNOWN, 1, 2)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(next >= before + 5 * 60 * 1000);
    }

    @Test
    public void seenBeaconIsTracked() throws Exception {
        // Subscribes directly, without running job 911; true means the subscription was made.
        assertTrue(MessageReceiver.trySubscribe(app));
        byte[] id = beacon(KNOWN, 7, 9);
        assertEquals(1, nearby.beaconSeen(id));
        // Lets the handling of the seen beacon run, after which job 614 is pending.
        shadowOf(Looper.getMainLooper()).idle();

        JobInfo job = pendingJob(614);
        // The pending job's transient extras carry the beacon to WorkService, as the scheduler
        // would pass them.
        runJob(614, job.getTransientExtras());

        // Base64.DEFAULT wraps lines and ends with a newline, so the 20 bytes give 28 characters
        // plus a newline, and the logged message must match that form.
        assertTrue(tracked(Base64.encodeToString(id, Base64.DEFAULT)));
    }

    @Test
    public void subscribeNeedsPlayServicesAndFineLocation() throws Exception {
        // The app's own permissions are those its package requests: take fine location away.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] requested = self.requestedPermissions;
        // Only background location remains requested, so fine location is missing and job 911
        // subscribes to nothing.
        self.requestedPermissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        runJob(911, null);
        assertEquals(0, nearby.beaconSeen(beacon(KNOWN, 1, 2)));

        // The permissions are restored so that the second run fails only because Play Services has
        // been removed.
        self.requestedPermissions = requested;
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        runJob(911, null);
        assertEquals(0, nearby.beaconSeen(beacon(KNOWN, 1, 2)));
        // Without a subscription the loop still goes on.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void onlyFilteredTwentyBytePayloadsAreTracked() throws Exception {
        assertTrue(MessageReceiver.trySubscribe(app));
        // A random UUID fails the filter: the beacon is not taken and no job 614 follows.
        assertEquals(0, nearby.beaconSeen(beacon(UUID.randomUUID(), 1, 2)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pendingJob(614));

        Bundle extras = new Bundle();
        // Five bytes rather than twenty are fed straight into job 614; WorkService drops them, so
        // nothing at all is logged under the Tracker tag.
        extras.putByteArray("DATA", new byte[]{1, 2, 3, 4, 5});
        runJob(614, extras);
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
    }

    @Test
    public void decodeBase64ReadsDefaultBase64() {
        byte[] id = beacon(KNOWN, 3, 4);
        byte[] decoded = WorkService.decodeBase64(Base64.encodeToString(id, Base64.DEFAULT));
        // ByteBuffer equality compares contents, so the decoded bytes must match the original 20
        // byte for byte.
        assertEquals(ByteBuffer.wrap(id), ByteBuffer.wrap(decoded));
        assertFalse(decoded.length == 0);
    }
}
