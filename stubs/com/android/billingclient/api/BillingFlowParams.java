// Stand-in for the store's billing library (BillingFlowParams): the library is not served and the
// store is a billing service that is not rebuilt. The item to buy and, for a subscription change,
// the old sku.
package com.android.billingclient.api;

public class BillingFlowParams {

    private final SkuDetails skuDetails;
    private final String oldSku;

    private BillingFlowParams(final SkuDetails skuDetails, final String oldSku) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getOldSku() {
        return oldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private SkuDetails skuDetails;
        private String oldSku;

        public Builder setSkuDetails(final SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(final String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldSku);
        }
    }
}
