// Stand-in for the store's billing library (RewardLoadParams): the library is not served and the
// store is a billing service that is not rebuilt. The rewarded item to load.
package com.android.billingclient.api;

public class RewardLoadParams {

    private final SkuDetails skuDetails;

    private RewardLoadParams(final SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private SkuDetails skuDetails;

        public Builder setSkuDetails(final SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public RewardLoadParams build() {
            return new RewardLoadParams(skuDetails);
        }
    }
}
