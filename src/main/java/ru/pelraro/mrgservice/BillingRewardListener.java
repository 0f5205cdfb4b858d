package ru.pelraro.mrgservice;

/**
 * The app's listener for MRGSBilling.loadRewardedSku.
 */
public interface BillingRewardListener {

    /**
     * Called with the billing's response code for the rewarded sku.
     */
    void onRewardResponse(int responseCode);

    void onRewardResponseError();
}
