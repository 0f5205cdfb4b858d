// Stand-in for the store's billing library (SkuDetailsParams): the library is not served and the
// store is a billing service that is not rebuilt. The skus and the type of a catalogue query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(final List<String> skusList, final String skuType) {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    List<String> getSkusList() {
        return skusList;
    }

    String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<String> skusList;
        private String skuType;

        public Builder setSkusList(final List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(final String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList, skuType);
        }
    }
}
