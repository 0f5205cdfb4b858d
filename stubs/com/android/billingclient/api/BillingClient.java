// Stand-in for the store's billing library (BillingClient): the library is not served and the store
// is a billing service that is not rebuilt. The store it talks to lives in this process: its
// catalogue holds what a test puts in it (setCatalogue), and it answers unpaid, a billing flow
// ending in USER_CANCELED, unless a test's own call sets the next flows to pay or to wait
// (setNextFlows). A paid flow adds an owned purchase that queryPurchases lists until it is
// consumed; acknowledgePurchase marks it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static int nextFlowsState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(final PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests, the store's side: a store that sells these items, owns nothing and answers unpaid.
     */
    public static void setCatalogue(final SkuDetails... items) {
        synchronized (catalogue) {
            catalogue.clear();
            owned.clear();
            nextFlowsState = Purchase.PurchaseState.UNSPECIFIED_STATE;
            for (final SkuDetails item : items) {
                catalogue.put(item.getSku(), item);
            }
        }
    }

    /**
     * For tests, the buyer's side: the next billing flows pay (PURCHASED), wait for the payment
     * (PENDING), or are canceled (UNSPECIFIED_STATE).
     */
    public static void setNextFlows(final int purchaseState) {
        synchronized (catalogue) {
            nextFlowsState = purchaseState;
        }
    }

    /**
     * The context is ignored in this stub, while the library uses it to connect to the Play
     * Store's billing service.
     */
    public static Builder newBuilder(final Context context) {
        return new Builder();
    }

    /**
     * Like the store's, the setup's result comes on the main thread after this call returns.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always reports OK in this stub, and onBillingServiceDisconnected is never called,
        // whereas the library's connection can fail or be lost.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    private BillingResult result(final int code) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected");
        }
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Response code " + code);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (catalogue) {
            for (final String sku : params.getSkusList()) {
                final SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) {
                    list.add(details);
                }
            }
        }
        // This stub calls the listener on the caller's thread before returning, as consumeAsync
        // and acknowledgePurchase also do; the library answers these async calls after the method
        // returns.
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), ready ? list : null);
    }

    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        // The activity is ignored in this stub: no purchase screen is shown, unlike in the
        // library.
        final String sku = params.getSkuDetails().getSku();
        synchronized (catalogue) {
            if (!ready || !catalogue.containsKey(sku)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE);
            }
        }
        // The flow is the store's own screen: its result comes after this call returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishFlow(sku, params.getOldSku());
            }
        });
        return result(BillingResponseCode.OK);
    }

    private void finishFlow(final String sku, final String oldSku) {
        final BillingResult flowResult;
        List<Purchase> purchases = null;
        synchronized (catalogue) {
            if (findOwned(sku) != null) {
                flowResult = result(BillingResponseCode.ITEM_ALREADY_OWNED);
            } else if (nextFlowsState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                flowResult = result(BillingResponseCode.USER_CANCELED);
            } else {
                try {
                    final JSONObject purchase = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", nextFlowsState == Purchase.PurchaseState.PENDING ? 4 : 0)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("acknowledged", false);
                    owned.remove(findOwned(oldSku));
                    owned.add(purchase);
                    purchases = Collections.singletonList(new Purchase(purchase.toString(), ""));
                } catch (final JSONException e) {
                    throw new IllegalStateException(e);
                }
                flowResult = result(BillingResponseCode.OK);
            }
        }
        listener.onPurchasesUpdated(flowResult, purchases);
    }

    private static JSONObject findOwned(final String sku) {
        for (final JSONObject purchase : owned) {
            if (purchase.optString("productId").equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public Purchase.PurchasesResult queryPurchases(final String skuType) {
        final List<Purchase> list = new ArrayList<>();
        synchronized (catalogue) {
            for (final JSONObject purchase : owned) {
                final SkuDetails details = catalogue.get(purchase.optString("productId"));
                if (ready && details != null && details.getType().equals(skuType)) {
                    try {
                        list.add(new Purchase(purchase.toString(), ""));
                    } catch (final JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (catalogue) {
            for (final Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
                if (it.next().optString("purchaseToken").equals(params.getPurchaseToken())) {
                    it.remove();
                    code = BillingResponseCode.OK;
                }
            }
        }
        consumeListener.onConsumeResponse(result(code), params.getPurchaseToken());
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener acknowledgeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (catalogue) {
            for (final JSONObject purchase : owned) {
                if (purchase.optString("purchaseToken").equals(params.getPurchaseToken())) {
                    try {
                        purchase.put("acknowledged", true);
                    } catch (final JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    code = BillingResponseCode.OK;
                }
            }
        }
        acknowledgeListener.onAcknowledgePurchaseResponse(result(code));
    }

    public void loadRewardedSku(final RewardLoadParams params, final RewardResponseListener rewardListener) {
        final boolean known;
        synchronized (catalogue) {
            known = catalogue.containsKey(params.getSkuDetails().getSku());
        }
        rewardListener.onRewardResponse(result(known ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE));
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        /**
         * Does nothing in this stub, and build accepts a client without it or without a listener,
         * whereas the library's build throws IllegalArgumentException in either case.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(final PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Defines only six of the library's response codes, with the same values.
     */
    public static final class BillingResponseCode {

        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
