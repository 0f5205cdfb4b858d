// Stand-in for the store's billing library (BillingClientStateListener): the library is not served
// and the store is a billing service that is not rebuilt.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
