/*
 * Robolectric tests of MRGService start-up and its transfer manager against a local server. They
 * check which delegates answer which actions, and that init starts the tracker and job 911. They
 * also check switching the current activity, routing campaign answers to the advert named by the
 * request's advertisingid, and upload failures when the server cannot be reached. Each test starts
 * the services through startServices, which sets Google billing, the server URL and an enabled
 * Tracker.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import helpers.MainLooper;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import ru.pelraro.mrgservice.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServices(String serverUrl) {
        Bundle options = new Bundle();
        options.putString("billing", "google");
        options.putString("server", serverUrl);
        Bundle tracker = new Bundle();
        tracker.putString("enable", "true");
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("Tracker", tracker);
        MRGService.service(activity, options, sdkParams);
    }

    @Test
    public void serviceInitsModulesAndStartsTracker() throws Exception {
        startServices(server.getUrl());
        final MRGService services = MRGService.instance();

        // Both campaign actions go to the advertising module, and receipt checks go to the billing
        // module.
        assertSame(MRGSAdvertisingModule.getInstance(), services.getTransferManagerDelegate("iuas_check_campaign"));
        assertSame(MRGSAdvertisingModule.getInstance(), services.getTransferManagerDelegate("iuas_test_campaign"));
        assertTrue(services.getTransferManagerDelegate("BankCheckReceipt") instanceof MRGSBillingModule);
        // Init creates exactly one advert, which campaignAnswerReachesTheAdvertItsRequestNamed
        // reads as advert 0.
        assertEquals(1, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        assertTrue(MRGSMyTracker.getInstance().isEnable());
        // Job 911 is the subscription job that BeaconWorkTest runs; init schedules it.
        boolean subscribeJob = false;
        for (JobInfo job : ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            subscribeJob |= job.getId() == 911;
        }
        assertTrue(subscribeJob);

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Stopping on the old activity and then starting on the new one makes the new one current.
        services.onStop(activity);
        services.onStart(next);
        assertSame(next, services.getCurrentActivity());
        // The main looper is idled until billing reports itself available for the activity.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MRGSBilling.instance().isBillingAvailable(activity);
            }
        });
    }

    private static void requestCampaign(String action, int advertisingId) {
        MRGSRequest request = new MRGSRequest(action);
        request.addSendingParam("advertisingid", advertisingId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Test
    public void campaignAnswerReachesTheAdvertItsRequestNamed() throws Exception {
        startServices(server.getUrl());
        final MRGSAdvertImpl first = MRGSAdvertisingModule.getInstance().getAdvertising(0);
        // A second advert made through the factory; the routing below shows the module numbers it
        // 1.
        final MRGSAdvertImpl second = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        server.answer("iuas_check_campaign", "{\"response\":{\"campaign\":\"c1\"}}");
        server.answer("iuas_test_campaign", "{\"response\":{\"campaign\":\"c2\"},\"response_type\":\"roller\"}");

        // advertisingid 1 sends the c1 answer to second only; first stays empty.
        requestCampaign("iuas_check_campaign", 1);
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second.content != null;
            }
        });
        assertEquals("c1", second.content.get("campaign"));
        // The answer has no response_type, so roller mode stays off.
        assertFalse(second.rollerMode);
        assertNull(first.content);

        // advertisingid 0 reaches first, and response_type roller turns its roller mode on.
        requestCampaign("iuas_test_campaign", 0);
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.content != null;
            }
        });
        assertEquals("c2", first.content.get("campaign"));
        assertTrue(first.rollerMode);

        MRGSMap sending = new MRGSRequest("iuas_check_campaign").build();
        // A non-JSON answer is ignored: first keeps its content and its roller mode.
        MRGSAdvertisingModule.getInstance().uploadFinished("<html>not json</html>", sending);
        assertTrue(first.rollerMode);
        assertEquals("c2", first.content.get("campaign"));
    }

    @Test
    public void unreachableServerReachesUploadFailed() throws Exception {
        // Stopped at once, so nothing listens at its URL and every upload fails.
        StubServer gone = StubServer.start();
        gone.stop();
        startServices(gone.getUrl());
        final AtomicReference<MRGSMap> failed = new AtomicReference<MRGSMap>();
        // A delegate registered for the probe action receives that action's failure.
        MRGService.instance().registerTransferManagerDelegate("probe", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String answer, MRGSMap sending) {
            }

            @Override
            public void uploadFailed(MRGSMap sending, String message, MRGSMap exhash) {
                failed.set(exhash);
            }
        });
        MRGSRequest request = new MRGSRequest("probe");
        request.addSendingParam("id", 7);
        MRGSTransferManager.addToSendingBuffer(request);

        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.get() != null;
            }
        });
        // exhash carries the request's sending params back, here id 7.
        assertEquals(7, failed.get().get("id"));
    }
}
