package ru.pelraro.mrgservice;

import java.util.List;

/**
 * The app's listener for billing results, set with MRGSBilling.setDelegate; called on the main
 * thread.
 */
public interface MRGSBillingDelegate {

    /**
     * The wildcard lets each billing pass a list of its own item subclass.
     */
    void loadProductsDidFinished(MRGSBilling billing, List<? extends MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);
}
