// Stand-in for the services' Samsung billing (MRGSSamsungIAP): Samsung's store is a billing
// service that is not rebuilt here. It sells nothing: a load gives an empty list, a buy or change
// fails through the delegate, and billing is never available.
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

public class MRGSSamsungIAP extends MRGSBilling {

    static final String NAME = "samsung";

    private static MRGSSamsungIAP self;

    private MRGSBillingDelegate delegate;
    int operationMode = -1;

    public static synchronized MRGSSamsungIAP instance() {
        if (self == null) {
            self = new MRGSSamsungIAP();
        }
        return self;
    }

    void init(Context context, int operationMode) {
        MRGSLog.d("MRGSSamsungIAP init operationMode=" + operationMode);
        this.operationMode = operationMode;
    }

    private void fail(String sku) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        if (delegate != null) {
            delegate.purchaseFail(this, item, "[Samsung] billing is not available");
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        return null;
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> idList) {
        if (delegate != null) {
            delegate.loadProductsDidFinished(this, new ArrayList<MRGSPurchaseItem>());
        }
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> itemsList) {
        getProductsInfoWithTypes(null);
    }

    @Override
    public void loadRewardedSku(String sku, BillingRewardListener listener) {
        listener.onRewardResponseError();
    }

    @Override
    public void buyItem(String sku) {
        fail(sku);
    }

    @Override
    public void buyItem(String sku, String type) {
        fail(sku);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        fail(sku);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        fail(purchaseItem.sku);
    }

    @Override
    public void changeItem(String sku, String oldSku, String type) {
        fail(sku);
    }

    @Override
    public void changeItem(String sku, String oldSku, String type, String developerPayload) {
        fail(sku);
    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem) {
        fail(newItem.sku);
    }

    @Override
    public void redeemPromoCode(String code) {
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
    }

    @Override
    public void restoreTransaction() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    void requestSuccess(String answer, String sku, MRGSMap params) {
    }

    @Override
    void requestFail(String answer, String sku, MRGSMap userParams) {
        fail(sku);
    }
}
