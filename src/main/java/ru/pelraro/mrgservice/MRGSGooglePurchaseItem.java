/*
 * Builds a purchase item from the billing client's SkuDetails. It copies the details' fields into
 * the base item and keeps the details for later questions such as the introductory price.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * A product of the store's billing, with the store's details and, once bought, the purchase token.
 */
public class MRGSGooglePurchaseItem extends MRGSPurchaseItem {

    /**
     * fromGoogleDetails leaves this null.
     */
    public String purchaseToken;
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails details) {
        MRGSGooglePurchaseItem item = new MRGSGooglePurchaseItem();
        item.skuDetails = details;
        item.sku = details.getSku();
        item.type = details.getType();
        item.price = details.getPrice();
        item.title = details.getTitle();
        item.description = details.getDescription();
        item.rawPurchaseInfo = details.getOriginalJson();
        return item;
    }

    public boolean hasIntroductoryPrice() {
        // A null introductory price and an empty one both count as none.
        return !MRGSStringUtils.isEmpty(skuDetails.getIntroductoryPrice());
    }
}
