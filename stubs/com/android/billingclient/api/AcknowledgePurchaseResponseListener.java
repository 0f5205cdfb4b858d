// Stand-in for the store's billing library (AcknowledgePurchaseResponseListener): the library is
// not served and the store is a billing service that is not rebuilt.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
