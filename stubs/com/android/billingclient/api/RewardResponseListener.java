// Stand-in for the store's billing library (RewardResponseListener): the library is not served and
// the store is a billing service that is not rebuilt.
package com.android.billingclient.api;

public interface RewardResponseListener {

    void onRewardResponse(BillingResult result);
}
