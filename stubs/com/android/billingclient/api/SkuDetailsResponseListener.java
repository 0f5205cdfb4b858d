// Stand-in for the store's billing library (SkuDetailsResponseListener): the library is not served
// and the store is a billing service that is not rebuilt.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list);
}
