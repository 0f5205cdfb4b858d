/*
 * Tests of the Google billing path through MRGSBilling, read through the delegate lines that
 * BillingTestBase records. They cover product loading, the receipt check that ends each purchase,
 * consuming versus acknowledging, subscription changes, restoring owned purchases, rewarded SKUs,
 * promo codes, payloads kept across a new init and switching to Samsung billing. Events pile up
 * through a test, so each awaitEvents count is one more than at the step before.
 * payingUserWithProducts leaves exactly one event, the load.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import helpers.MainLooper;

public class BillingTest extends BillingTestBase {

    /**
     * A user whose store flows pay, the server answering receipt checks with receiptAnswer (unpaid
     * when null), and the products loaded.
     */
    private void payingUserWithProducts(String receiptAnswer) throws Exception {
        MRGSUsers.instance().setUserId("user-1");
        BillingClient.setNextFlows(Purchase.PurchaseState.PURCHASED);
        // Without an answer the server leaves BankCheckReceipt unconfirmed, which the tests see as
        // a "[SrvAns]" failure.
        if (receiptAnswer != null) {
            server.answer("BankCheckReceipt", receiptAnswer);
        }
        loadProducts();
    }

    @Test
    public void loadsProductsOfBothKinds() throws Exception {
        ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>();
        for (String[] product : new String[][]{{"gems", "cons"}, {"vip", "subs"}}) {
            MRGSPurchaseItem item = new MRGSPurchaseItem();
            item.sku = product[0];
            item.type = product[1];
            items.add(item);
        }
        // The delegate lists the items in request order as sku:type.
        billing.getProductsInfoFromPurchaseInfo(items);
        assertEquals("loaded gems:cons vip:subs", awaitEvents(1));
        // Every catalogue entry is priced $0.99.
        assertEquals("$0.99", billing.getProductInfo("vip").price);

        // An empty list still reaches the delegate, as "loaded" with no items.
        billing.getProductsInfoWithTypes(new ArrayList<Pair<String, String>>());
        assertEquals("loaded", awaitEvents(2));
    }

    @Test
    public void purchaseIsCheckedThenConsumedOrAcknowledged() throws Exception {
        payingUserWithProducts(RECEIPT_OK);

        billing.buyItem("gems", "cons", "payload-1");
        assertEquals("complete gems {\"status\":\"ok\"}", awaitEvents(2));
        // The receipt check's POST carries the SKU, the payload passed to buyItem, the current
        // user and the price; 0.99 agrees with the catalogue's 990000 micros.
        JSONObject receipt = received("BankCheckReceipt").get(0);
        assertEquals("gems", receipt.getString("sku"));
        assertEquals("payload-1", receipt.getString("developerPayload"));
        assertEquals("user-1", receipt.getString("userId"));
        assertEquals(0.99, receipt.getDouble("price"), 1e-9);
        // The base setUp enables the tracker, and the one completed purchase gives one Tracker
        // log.
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());

        // Consumed, so it sells again; bought as a non-consumable, it is acknowledged and kept.
        billing.buyItem("gems");
        assertTrue(awaitEvents(3).startsWith("complete gems"));
        // The type passed to buyItem wins over the "cons" given at load, so coins is acknowledged
        // and stays owned, and the next buy fails.
        billing.buyItem("coins", "noncons");
        assertTrue(awaitEvents(4).startsWith("complete coins"));
        billing.buyItem("coins");
        assertTrue(awaitEvents(5).startsWith("fail coins [Billing]"));
    }

    @Test
    public void subscriptionChangeNamesTheOldSku() throws Exception {
        payingUserWithProducts(RECEIPT_OK);
        billing.buyItem("vip", "subs");
        assertTrue(awaitEvents(2).startsWith("complete vip "));

        // The arguments are the new SKU, the old SKU and the type.
        billing.changeItem("vip_gold", "vip", "subs");
        assertTrue(awaitEvents(3).startsWith("complete vip_gold "));
        // Index 1 is the second receipt check; the first was vip's own.
        assertEquals("vip_gold", received("BankCheckReceipt").get(1).getString("sku"));
        // The old subscription is gone from the store: it sells again.
        billing.buyItem("vip", "subs");
        assertTrue(awaitEvents(4).startsWith("complete vip "));
    }

    @Test
    public void restoreChecksOwnedPurchasesAgain() throws Exception {
        payingUserWithProducts(null);
        // A non-consumable whose check fails stays owned but unconfirmed.
        billing.buyItem("noads", "noncons");
        assertTrue(awaitEvents(2).startsWith("fail null [SrvAns]"));

        server.answer("BankCheckReceipt", RECEIPT_OK);
        // With auto restore on, the next product load checks owned purchases again: loadProducts
        // waits for its load as event 3, and the restored noads completes as event 4.
        billing.autoRestoreTransactions(true);
        loadProducts();
        assertTrue(awaitEvents(4).startsWith("complete noads "));

        billing.autoRestoreTransactions(false);
        billing.restoreTransaction();
        assertTrue(awaitEvents(5).startsWith("complete noads "));
        // Three checks: the failed buy, the automatic restore and the manual one.
        assertEquals(3, received("BankCheckReceipt").size());
    }

    @Test
    public void rewardedSkuLoadsOnlyWhenKnown() throws Exception {
        loadProducts();
        // -100 means no answer yet, and the listener writes -200 on error.
        final AtomicInteger response = new AtomicInteger(-100);
        BillingRewardListener listener = new BillingRewardListener() {
            @Override
            public void onRewardResponse(int responseCode) {
                response.set(responseCode);
            }

            @Override
            public void onRewardResponseError() {
                response.set(-200);
            }
        };
        billing.loadRewardedSku("chest", listener);
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return response.get() != -100;
            }
        });
        assertEquals(BillingClient.BillingResponseCode.OK, response.get());

        // chest was loaded as "rewarded"; the unknown SKU gets its error before this call returns,
        // so no idling is needed.
        billing.loadRewardedSku("unknown", listener);
        assertEquals(-200, response.get());
    }

    @Test
    public void promoCodeOpensTheStoresRedeemPage() {
        billing.redeemPromoCode("CODE42");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The promo code travels as the code query parameter of the viewed URI.
        assertEquals("CODE42", intent.getData().getQueryParameter("code"));
    }

    @Test
    public void savedPayloadIsReadBackAfterNewInit() throws Exception {
        payingUserWithProducts(null);
        billing.buyItem("gems", "cons", "kept-payload");
        assertTrue(awaitEvents(2).startsWith("fail null [SrvAns]"));

        // A fresh init replaces the billing instance and its delegate, but events keeps counting:
        // 1 is the load, 2 the failure, 3 the new load and 4 the restored completion.
        start("google", new Bundle());
        server.answer("BankCheckReceipt", RECEIPT_OK);
        loadProducts();
        billing.restoreTransaction();
        assertTrue(awaitEvents(4).startsWith("complete gems "));
        List<JSONObject> receipts = received("BankCheckReceipt");
        // The payload given before the new init is read back for the restored purchase's check.
        assertEquals("kept-payload", receipts.get(receipts.size() - 1).getString("developerPayload"));
        // Requests made before the new init ran once: no purchase flow was launched again.
        assertEquals(4, events.size());
    }

    @Test
    public void samsungOptionInitsSamsungBilling() {
        Bundle samsung = new Bundle();
        samsung.putString("enable", "true");
        // The Samsung options are strings; operationMode "1" is read as the int 1.
        samsung.putString("operationMode", "1");
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("SamsungBilling", samsung);
        start("samsung", sdkParams);

        // With "samsung", the billing singleton is the Samsung implementation.
        assertSame(MRGSSamsungIAP.instance(), MRGSBilling.instance());
        assertEquals(1, MRGSSamsungIAP.instance().operationMode);
    }
}
