/*
 * Base for the billing tests. Each test gets a fresh local server, a store catalogue of six SKUs,
 * a started activity, and services started with Google billing and the tracker on. The delegate
 * turns every callback into one line in events; awaitEvents waits on that list by count while
 * idling the main looper. received filters the server's requests by action. Tests work by event
 * counts, so a helper that adds an event must be counted in the next awaitEvents.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import helpers.MainLooper;
import ru.pelraro.mrgservice.server.StubServer;

/**
 * Starts the services as the app does, with the store's and the server's stand-ins, and records
 * what the billing delegate hears as "kind sku answer" lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {

    /**
     * A BankCheckReceipt answer the billing code accepts; its response object is what
     * purchaseComplete reports as the answer, as in "complete gems {"status":"ok"}".
     */
    static final String RECEIPT_OK = "{\"action\":\"BankCheckReceipt\",\"response\":{\"status\":\"ok\"}}";

    StubServer server;
    Activity activity;
    MRGSBilling billing;
    /**
     * Copy-on-write because the delegate may be called on another thread while the test thread
     * reads the size.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Started before start() so that its URL can go into the options.
        server = StubServer.start();
        // All six SKUs cost $0.99; chest is an inapp product in the store even though loadProducts
        // requests it as rewarded.
        BillingClient.setCatalogue(details("gems", "inapp"), details("coins", "inapp"), details("noads", "inapp"),
                details("vip", "subs"), details("vip_gold", "subs"), details("chest", "inapp"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle tracker = new Bundle();
        tracker.putString("enable", "true");
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("Tracker", tracker);
        start("google", sdkParams);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the services, calls onStart, then reads MRGSBilling.instance(), which depends on the
     * billing name ("samsung" gives MRGSSamsungIAP). The delegate is set on that instance, so a
     * second start sets a new delegate while events keeps its lines.
     */
    void start(String billingName, Bundle sdkParams) {
        Bundle options = new Bundle();
        options.putString("billing", billingName);
        options.putString("server", server.getUrl());
        MRGService.service(activity, options, sdkParams);
        MRGService.instance().onStart(activity);
        billing = MRGSBilling.instance();
        billing.setDelegate(new MRGSBillingDelegate() {
            @Override
            public void loadProductsDidFinished(MRGSBilling billing, List<? extends MRGSPurchaseItem> items) {
                StringBuilder line = new StringBuilder("loaded");
                for (MRGSPurchaseItem item : items) {
                    line.append(' ').append(item.sku).append(':').append(item.type);
                }
                events.add(line.toString());
            }

            @Override
            public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
                events.add("complete " + item.sku + " " + answer);
            }

            @Override
            public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
                // Some failures come with no item and are recorded as "fail null".
                events.add("fail " + (item == null ? null : item.sku) + " " + answer);
            }

            @Override
            public void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item) {
                events.add("pending " + item.sku);
            }
        });
    }

    /**
     * Fields of the store's product JSON; the price string and the micros value describe the same
     * $0.99.
     */
    private static SkuDetails details(String sku, String type) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", sku).put("type", type).put("price", "$0.99")
                .put("price_amount_micros", 990000).put("price_currency_code", "USD")
                .put("title", sku).put("description", sku).toString());
    }

    /**
     * The types here are the ones billing uses: cons, noncons, subs and rewarded.
     */
    void loadProducts() throws Exception {
        ArrayList<Pair<String, String>> ids = new ArrayList<Pair<String, String>>();
        ids.add(new Pair<String, String>("gems", "cons"));
        ids.add(new Pair<String, String>("coins", "cons"));
        ids.add(new Pair<String, String>("noads", "noncons"));
        ids.add(new Pair<String, String>("vip", "subs"));
        ids.add(new Pair<String, String>("vip_gold", "subs"));
        ids.add(new Pair<String, String>("chest", "rewarded"));
        billing.getProductsInfoWithTypes(ids);
        // Waits for the one event the load adds: with two events already recorded, it waits for
        // the third.
        awaitEvents(events.size() + 1);
    }

    /**
     * Runs the main looper until the delegate has heard count events, and gives the last.
     */
    String awaitEvents(final int count) throws Exception {
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() >= count;
            }
        });
        // The last event, which is the count-th one only if no later one has arrived.
        return events.get(events.size() - 1);
    }

    /**
     * The POST part of each request the server received for the action.
     */
    List<JSONObject> received(String action) throws Exception {
        // Each received request holds GET and POST objects; the action is read from GET, and the
        // POSTs keep the server's order of receipt.
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (JSONObject params : server.getReceived()) {
            if (params.getJSONObject("GET").getString("action").equals(action)) {
                posts.add(params.getJSONObject("POST"));
            }
        }
        return posts;
    }
}
