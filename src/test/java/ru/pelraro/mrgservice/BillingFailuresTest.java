/*
 * Walks one purchase after another through each failure the billing delegate reports. Each step
 * awaits one more event than the last: event 1 is the product load, then come no user, the user's
 * cancel, pending, an unconfirmed receipt, already owned and finally an unreachable server. Also
 * checks which failures reach the server as BankPayLog.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import helpers.MainLooper;

public class BillingFailuresTest extends BillingTestBase {

    @Test
    public void failuresReachTheDelegate() throws Exception {
        loadProducts();

        billing.buyItem("gems");
        assertEquals("fail gems [MRGS] BuyItem: current user is unknown! Payment is not available!", awaitEvents(2));

        MRGSUsers.instance().setUserId("user-1");
        billing.buyItem("gems");
        assertTrue(awaitEvents(3).startsWith("fail gems [User]"));

        BillingClient.setNextFlows(Purchase.PurchaseState.PENDING);
        billing.buyItem("gems");
        assertEquals("pending gems", awaitEvents(4));

        BillingClient.setNextFlows(Purchase.PurchaseState.PURCHASED);
        billing.buyItem("coins");
        // No BankCheckReceipt answer is set, so the server does not confirm payment, and the
        // delegate gets a null item.
        assertEquals("fail null [SrvAns]payment not received", awaitEvents(5));

        billing.buyItem("coins");
        // coins stays owned after its unconfirmed purchase, so the store refuses the second flow.
        assertEquals("fail coins [Billing] Ошибка при покупке RESPONSE_CODE  = "
                + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, awaitEvents(6));

        // Every failure but the user's cancel is reported to the server with the pay log.
        MainLooper.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Among events 2 to 6 the failures are events 2, 3, 5 and 6; leaving out the
                // [User] cancel gives three pay logs.
                return received("BankPayLog").size() >= 3;
            }
        });
        for (JSONObject payLog : received("BankPayLog")) {
            assertFalse(payLog.getString("answer").startsWith("[User]"));
        }

        // Stopping the server turns the receipt check into a network failure.
        server.stop();
        billing.buyItem("noads");
        assertTrue(awaitEvents(7).startsWith("fail null [NetProblem] BankCheckReceipt - "));
    }
}
