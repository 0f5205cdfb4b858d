/*
 * Holds the one billing the services use and declares what every billing must do. createInstance
 * picks the Google or Samsung billing by name and stores it in a static field. instance and
 * isInstantiated read that field, so they give null and false until a known name has been given.
 * getUserId, which reads the current user from MRGSUsers, is the only member with a body apart
 * from the static ones.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The billing the app uses, chosen by the options' "billing" name: MRGSBilling.instance() after
 * the start.
 */
public abstract class MRGSBilling {

    /**
     * Only the two matched branches of createInstance assign this. An unknown name keeps whatever
     * billing was set before, or null.
     */
    private static MRGSBilling instance = null;

    /**
     * "google" or "samsung"; any other name leaves the billing unset.
     */
    public static MRGSBilling createInstance(String name) {
        // The constant is on the left, so a null name falls through to the error branch instead of
        // throwing.
        if (MRGSGoogleBillingV2.NAME.equals(name)) {
            instance = MRGSGoogleBillingV2.instance();
        } else if (MRGSSamsungIAP.NAME.equals(name)) {
            instance = MRGSSamsungIAP.instance();
        } else {
            MRGSLog.error("MRGSBilling unknown billing " + name);
        }
        // Returns the stored field, so an unknown name gives back the earlier billing or null, not
        // a new one.
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    public static MRGSBilling instance() {
        return instance;
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> idList);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> itemsList);

    public abstract void loadRewardedSku(String sku, BillingRewardListener listener);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem purchaseItem);

    public abstract void changeItem(String sku, String oldSku, String type);

    public abstract void changeItem(String sku, String oldSku, String type, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem);

    public abstract void redeemPromoCode(String code);

    public abstract void autoRestoreTransactions(boolean autoRestoreTransactions);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    abstract void requestSuccess(String answer, String sku, MRGSMap params);

    abstract void requestFail(String answer, String sku, MRGSMap userParams);

    /**
     * The current MRGSUsers user's id; a purchase needs one.
     */
    Optional<String> getUserId() {
        // MRGSUsers returns null until setUserId has set a non-null id. That case becomes an empty
        // value here rather than a null dereference.
        MRGSMap user = MRGSUsers.instance().getCurrentUser();
        return user == null ? Optional.<String>empty() : Optional.ofNullable((String) user.objectForKey("userId"));
    }
}
