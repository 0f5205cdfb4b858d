/*
 * Connects the Play Billing Library client to the MRGS billing interface. It loads product details
 * into a shared sku-keyed cache, launches purchase and subscription-change flows, and turns what
 * the store reports into server receipt checks and delegate callbacks. Each request that needs the
 * service goes through executeServiceRequest: it runs on the UI thread when connected, and
 * otherwise it is queued and a connection is started whose setup callback drains the queue. A
 * bought item goes to the MRGS server first, and only when requestSuccess answers is it consumed
 * or acknowledged, after which the delegate hears purchaseComplete. Developer payloads and the
 * buyer's user id are saved per sku to an encoded file, so they outlive the process between
 * launching a flow and verifying the purchase.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.RewardLoadParams;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Singleton backend registered as the BillingClient's PurchasesUpdatedListener, so every flow
 * result arrives in onPurchasesUpdated. Delegate calls are made only from the main-looper handler
 * built in initHandler.
 */
public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener {
    static String NAME = "google";
    /**
     * MRGS product type tags. Only SUBS maps to the store's subscription type; every other tag is
     * queried and restored as an in-app product, and only CONS and REWARDED are consumed after
     * verification.
     */
    static String SUBS = "subs";
    static String CONS = "cons";
    static String NONCONS = "noncons";
    static String REWARDED = "rewarded";

    private BillingClient billingClient;
    private Handler handler;
    /**
     * Empty when no delegate is set, in which case every callback message is handled but dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Sku of the flow most recently started, used by the cancel and error paths when the store
     * returns no purchase list. It is cleared at the end of each onPurchasesUpdated.
     */
    private Optional<String> currentSku = Optional.empty();
    private boolean autoRestoreTransactions;
    /**
     * connected and connecting together make connectToService start at most one startConnection at
     * a time; both are cleared on disconnect.
     */
    private boolean connected;
    private boolean connecting;

    /**
     * Filled from SkuDetailsCollector results and never emptied. Buy and change calls mutate these
     * same objects (sku, type, developerPayload, purchaseToken), so a cached item carries the
     * state of the latest request for its sku.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Requests held back while the service is unavailable; proceedRequestQueue drains it once
     * connection setup finishes.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Maps sku to a JSON string holding userId and developerPayload; it is rewritten to disk on
     * every put.
     */
    private MRGSMap developerPayload;

    private static MRGSGoogleBillingV2 self;
    /**
     * Message kinds carried in Message.arg1 and dispatched by the callback in initHandler.
     */
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
    private static final int HANDLER_TYPE_PURCHASE_PENDING = 1001;
    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls share one object.
     */
    static synchronized public MRGSGoogleBillingV2 instance() {
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }
        return self;
    }

    /**
     * Order matters: the payload map and the handler must exist before connectToService, because
     * the setup callback may drain queued requests that save payloads and post messages.
     */
    void init(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        Optional<MRGSMap> data =  loadSkuDeveloperPayload();
        // A missing or undecodable payload file starts an empty map, so earlier payloads are lost
        // rather than failing init.
        developerPayload = data.isPresent() ? data.get() : new MRGSMap();
        initHandler();
        // The new client starts unconnected, whatever the state of one from an earlier init.
        connected = false;
        connecting = false;
        connectToService();
    }

    /**
     * No-op while connected or while a connection attempt is in flight; a pending attempt will
     * drain the queue itself when it finishes.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        if (connected || connecting) return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                // Only an OK setup result counts as connected; any other code leaves connected
                // false.
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!connected) {
                    MRGSLog.vp("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
                }
                // Runs whatever the setup result, so queued requests are posted even when the
                // connection failed.
                proceedRequestQueue();
            }
            @Override
            public void onBillingServiceDisconnected() {
                MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
                connecting = false;
                connected = false;
            }
        });
    }

    /**
     * Bound to the main looper, so delegate callbacks land on the main thread whichever thread
     * sent the message. It returns true only when the message had the expected kind and shape;
     * otherwise it returns false and no delegate call is made.
     */
    private void initHandler (){
        Handler.Callback callback = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.arg1){
                    case HANDLER_TYPE_LOAD_PRODUCTS:
                        // A null obj is the empty-input answer from getProductsInfoWithTypes or
                        // getProductsInfoFromPurchaseInfo. The delegate gets an empty list and
                        // auto-restore is not started.
                        if (msg.obj == null){
                            if (delegate.isPresent()) {
                                delegate.get().loadProductsDidFinished(self, new ArrayList<>());
                            }
                        }else if (msg.obj instanceof ArrayList) {
                            ArrayList<MRGSGooglePurchaseItem> result = (ArrayList<MRGSGooglePurchaseItem>) msg.obj;
                            if (delegate.isPresent()) {
                                delegate.get().loadProductsDidFinished(self, result);
                            }
                            // Restore runs only after products are loaded, because
                            // restoreTransaction does nothing while the product cache is empty.
                            if (autoRestoreTransactions){
                                restoreTransaction();
                            }
                            return true;
                        }
                        break;
                    case HANDLER_TYPE_PURCHASE_COMPLETE:
                        // Needs both the item and an "answer" string in the bundle;
                        // callDelegateSuccess always supplies both.
                        if (msg.obj instanceof MRGSPurchaseItem && msg.getData() != null){
                            MRGSPurchaseItem info = (MRGSPurchaseItem) msg.obj;
                            Bundle bundle = msg.getData();
                            if (bundle.containsKey("answer")){
                                String json = bundle.getString("answer");
                                if (delegate.isPresent()){
                                    delegate.get().purchaseComplete(self, info, json);
                                }
                                return true;
                            }
                        }
                        break;
                    case HANDLER_TYPE_PURCHASE_FAIL:
                        // obj may be null here because failures for an unknown or empty sku are
                        // posted with no item.
                        if ((msg.obj == null || msg.obj instanceof MRGSPurchaseItem) && msg.getData() != null){
                            MRGSPurchaseItem info = (MRGSPurchaseItem) msg.obj;
                            Bundle bundle = msg.getData();
                            if (bundle.containsKey("answer")){
                                String answer = bundle.getString("answer");
                                if (delegate.isPresent()){
                                    delegate.get().purchaseFail(self, info, answer);
                                }
                                return true;
                            }
                        }
                        break;
                    case HANDLER_TYPE_PURCHASE_PENDING:
                        if (msg.obj instanceof MRGSPurchaseItem){
                            MRGSPurchaseItem info = (MRGSPurchaseItem) msg.obj;
                            if (delegate.isPresent()){
                                delegate.get().purchaseIsPending(self, info);
                            }
                            return true;
                        }
                }
                return false;
            }
        };
        // Created in init, so posting any message before init would fail on a null handler.
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    /**
     * Called only from the connection setup callback.
     */
    private void proceedRequestQueue() {
        // Each pending request is taken off the queue as it is posted to the UI thread, so it runs
        // once.
        Runnable request;
        while ((request = googleRequestQueue.poll()) != null) {
            MRGSThreadUtil.invokeInUiThread(request);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null turns delegate callbacks off.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        return getProductInfoInternal(sku).get();
    }

    /**
     * Returns the cached item for purchaseItem.sku and overwrites its developerPayload with the
     * caller's. It is empty for a null item, a null sku or an sku not yet loaded.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        if (purchaseItem != null && purchaseItem.sku != null && products.containsKey(purchaseItem.sku)) {
            Optional<MRGSGooglePurchaseItem> googlePurchaseItemOptional = getProductInfoInternal(purchaseItem.sku);
            if (googlePurchaseItemOptional.isPresent()) {
                googlePurchaseItemOptional.get().developerPayload = purchaseItem.developerPayload;
                return googlePurchaseItemOptional;
            }
        }

        MRGSLog.d("getProductInfoInternal purchaseItem is: " + null);
        return Optional.empty();
    }

    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku){
        MRGSLog.function();
        // A null or not-yet-loaded sku gives an empty result.
        if (sku != null && products.containsKey(sku)){
            MRGSGooglePurchaseItem item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: " + null);
        return Optional.empty();
    }

    /**
     * Replaces any earlier item for the same sku, so reloading products drops the payload, type
     * override and token set on the old object.
     */
    private void addProductInfo(MRGSGooglePurchaseItem item){
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.sku + "; item: " + item);
        products.put(item.sku, item);
    }

    @Override
    public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> idList) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankLoadProductsCalled();
        if (idList == null || idList.isEmpty()){
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(message);
            return;
        }
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The collector chains its queries through its own response callback; collect()
                // starts the first query.
                new SkuDetailsCollector(idList, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> result) {
                        for (MRGSGooglePurchaseItem item : result){
                            addProductInfo(item);
                        }
                        Message message = new Message();
                        message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                        message.obj = result;
                        handler.sendMessage(message);
                    }
                }).collect();
            }
        });
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> itemsList) {
        MRGSLog.function();
        if (itemsList == null || itemsList.isEmpty()){
            MRGSLog.error("getProductsInfoFromPurchaseInfo called with empty list");
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(message);
            return;
        }
        // Rebuilds the (sku, type) pairs from the items so that both entry points share one
        // loading path.
        ArrayList<Pair<String, String>> idList = new ArrayList<>(itemsList.size());
        for (MRGSPurchaseItem item : itemsList){
            idList.add(new Pair<>(item.sku, item.type));
        }
        getProductsInfoWithTypes(idList);
    }

    @Override
    public void loadRewardedSku(final String sku, final BillingRewardListener listener) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(sku);
        if (!purchaseItemOptional.isPresent()) {
            MRGSLog.error("loadRewardedSku item is null");
            listener.onRewardResponseError();
            return;
        }
        final MRGSGooglePurchaseItem item = purchaseItemOptional.get();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                RewardLoadParams.Builder builder = RewardLoadParams.newBuilder();
                builder.setSkuDetails(item.getSkuDetails());
                billingClient.loadRewardedSku(builder.build(), new RewardResponseListener() {
                    @Override
                    public void onRewardResponse(@NonNull BillingResult result) {
                        listener.onRewardResponse(result.getResponseCode());
                    }
                });
            }
        });
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(sku);

        if (!infoOptional.isPresent()) {
            // An unknown sku fails with no item, so the delegate's purchaseFail receives null.
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        buyItemInternal(infoOptional.get());
    }

    @Override
    public void buyItem(String sku, String type) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(sku);

        if (!infoOptional.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        MRGSGooglePurchaseItem info = infoOptional.get();
        // Writes type onto the shared cached item. That type later decides consume versus
        // acknowledge, the reported price for rewarded items, and where the user id comes from.
        info.sku = sku;
        info.type = type;

        buyItemInternal(info);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(sku);

        if (!infoOptional.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        MRGSGooglePurchaseItem info = infoOptional.get();
        info.sku = sku;
        // Sets the payload on the shared cached item; it is saved to the payload file by
        // buyItemInternal.
        info.developerPayload = developerPayload;
        buyItemInternal(info);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        // This lookup already copies purchaseItem.developerPayload onto the cached item.
        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(purchaseItem);

        if (!infoOptional.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }

        MRGSGooglePurchaseItem info = infoOptional.get();
        info.developerPayload = purchaseItem.developerPayload;

        buyItemInternal(info);
    }

    /**
     * Checks run in order: null item, activity, then known user, each failing through requestFail.
     * The payload is saved before the flow launches so that purchaseComplete can recover it even
     * after a restart. The flow's outcome arrives later in onPurchasesUpdated; only a launch error
     * is reported here.
     */
    private void buyItemInternal(final MRGSGooglePurchaseItem purchaseItem) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankBuyProductCalled();
        final Activity activity = MRGService.instance().getCurrentActivity();
        if (purchaseItem == null) {
            // Goes through the sku-based overload; the empty sku leads to a failure message with
            // no item.
            requestFail("[MRGS] BuyItem: purchase null", "", null);
            return;
        }
        // Recorded before the activity and user checks, so a failed attempt still updates
        // currentSku.
        currentSku = Optional.of(purchaseItem.sku);

        if (activity == null) {
            requestFail("[MRGS] BuyItem: activity is null", purchaseItem, false);
            return;
        }

        if (!getUserId().isPresent()){
            requestFail("[MRGS] BuyItem: current user is unknown! Payment is not available!", purchaseItem, false);
            return;
        }

        // The result is ignored: the user id was already checked and sku comes from a cached item.
        putDeveloperPayload(purchaseItem.sku, purchaseItem.developerPayload);
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(purchaseItem.getSkuDetails())
                        .build();
                // Runs on the UI thread via executeServiceRequest, using the activity captured
                // when the request was made.
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    requestFail("Can not start purchase flow: " + result.getResponseCode(), purchaseItem, false);
                }
            }
        });
    }

    @Override
    public void changeItem(String sku, String oldSku, String type) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(sku);
        Optional<MRGSGooglePurchaseItem> oldOptional = getProductInfoInternal(oldSku);

        if (!infoOptional.isPresent() || !oldOptional.isPresent()) {
            // Uses the sku-based failure path with an empty sku, so the delegate gets no item.
            requestFail("[MRGS] changeItem: purchase null", "", null);
            return;
        }

        MRGSGooglePurchaseItem info = infoOptional.get();
        MRGSGooglePurchaseItem oldInfo = oldOptional.get();
        info.sku = sku;
        oldInfo.sku = oldSku;

        changeItemInternal(info, oldInfo);
    }

    @Override
    public void changeItem(String sku, String oldSku, String type, String developerPayload) {
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(sku);
        Optional<MRGSGooglePurchaseItem> oldOptional = getProductInfoInternal(oldSku);

        if (!infoOptional.isPresent() || !oldOptional.isPresent()) {
            requestFail("[MRGS] changeItem: purchase null", "", null);
            return;
        }

        MRGSGooglePurchaseItem info = infoOptional.get();
        MRGSGooglePurchaseItem oldInfo = oldOptional.get();
        info.developerPayload = developerPayload;
        changeItemInternal(info, oldInfo);
    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem){
        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> infoOptional = getProductInfoInternal(newItem);
        Optional<MRGSGooglePurchaseItem> oldOptional = getProductInfoInternal(oldItem);

        if (!infoOptional.isPresent() || !oldOptional.isPresent()) {
            requestFail("[MRGS] changeItem: purchase null", "", null);
            return;
        }
        changeItemInternal(infoOptional.get(), oldOptional.get());
    }

    /**
     * Opens the store's redeem page with the code appended to the query, through ACTION_VIEW.
     * Without a current activity nothing happens and no failure is reported.
     */
    @Override
    public void redeemPromoCode(String code) {
        Activity activity = MRGService.instance().getCurrentActivity();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + code));
        if (activity != null) {
            activity.startActivity(i);
        }
    }

    /**
     * Follows buyItemInternal's checks and payload saving, without its null-item check,
     * integration mark or metric.
     */
    private void changeItemInternal(final MRGSGooglePurchaseItem newPurchase, final MRGSGooglePurchaseItem oldPurchase) {
        final Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
            requestFail("[MRGS] changeItem: activity is null", newPurchase, false);
            return;
        }
        currentSku = Optional.of(newPurchase.sku);

        if (!getUserId().isPresent()){
            requestFail("[MRGS] changeItem: current user is unknown! Payment is not available!", newPurchase, false);
            return;
        }

        putDeveloperPayload(newPurchase.sku, newPurchase.developerPayload);
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(newPurchase.getSkuDetails())
                        .setOldSku(oldPurchase.sku)
                        .build();
                final BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    // SERVICE_DISCONNECTED clears the connected flag, so the next request queues
                    // itself and reconnects.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                        // Clearing connected makes isBillingAvailable false even if the client
                        // still reports ready.
                        connected = false;
                    }
                    requestFail("Can not start changeItem: " + result.getResponseCode(), newPurchase, false);
                }
            }
        });
    }

    /**
     * When unavailable, the request is queued before connecting; if an attempt is already running,
     * connectToService returns at once and that attempt's setup callback drains the queue.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        MRGSLog.v("autoRestoreTransactions is " + (autoRestoreTransactions ? "enabled" : "disabled"));
        this.autoRestoreTransactions = autoRestoreTransactions;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankRestoreProductsCalled();

        if (products.size() > 0) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    LinkedList<Purchase> list = new LinkedList<>();
                    String[] purchasesTypes = new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
                    for (String type : purchasesTypes){
                        Purchase.PurchasesResult result = billingClient.queryPurchases(type);
                        if (result.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK){
                            MRGSLog.v("restoreTransaction: " + result.getBillingResult().getDebugMessage());
                        } else {
                            list.addAll(result.getPurchasesList());
                        }
                    }
                    if (!list.isEmpty()) {
                        proceedPurchasesAsync(list);
                    } else {
                        MRGSLog.v("restoreTransaction list is empty");
                    }
                }
            });
        } else {
            MRGSLog.v("restoreTransaction called but products list is empty");
        }
    }

    @Override
    public void onResume() {
        // Reconnects after a service disconnect; it does nothing when already connected or
        // connecting.
        connectToService();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    @Override
    void requestSuccess(String answer, String sku, MRGSMap params) {
        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + answer);
        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
        MRGSGooglePurchaseItem info = null;
        if (MRGSStringUtils.isEmpty(sku) && sendingParams != null) {
            String rawPurchaseInfo = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(rawPurchaseInfo)) {
                sku = MRGSPurchaseItem.createWithPurchaseInfo(rawPurchaseInfo).sku;
            }
        }
        Optional<MRGSGooglePurchaseItem> googlePurchaseItemOptional = getProductInfoInternal(sku);

        if (googlePurchaseItemOptional.isPresent()) {
            info = googlePurchaseItemOptional.get();
            requestSuccess(answer, info);
        } else {
            requestFail("[MRGS] requestSuccess: purchase null", "", null);
        }
    }

    private void requestSuccess(String answer, final MRGSGooglePurchaseItem info) {
        MRGSLog.function(true);

        if (info == null) {
            return;
        }

        // CONS and REWARDED purchases are consumed so they can be bought again; every other type
        // is acknowledged.
        if (info.type.equals(CONS) || info.type.equals(REWARDED)) {
            consumeBuyedItemAsync(answer, info);
        } else {
            acknowladgeBoughtItemAsync(answer, info);
        }
    }

    /**
     * The pay log is cleared before posting, since the purchase is complete.
     */
    private void callDelegateSuccess(String answer, MRGSGooglePurchaseItem info){
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
        message.obj = info;
        message.setData(bundle);
        MRGSPayLog.instance().clear();
        handler.sendMessage(message);
    }

    @Override
    void requestFail(String answer, String sku, MRGSMap userParams) {
        MRGSLog.function(true);
        if (sku==null || sku.length()==0){
            requestFail(answer, null, false);
        }else {
            Optional<MRGSGooglePurchaseItem> googlePurchaseItemOptional = getProductInfoInternal(sku);
            requestFail(answer, googlePurchaseItemOptional.isPresent() ? googlePurchaseItemOptional.get() : new MRGSPurchaseItem(), false);
        }
    }

    /**
     * cancelOperation true skips sending the pay log to the server; the user-cancel path uses it.
     * Every call posts PURCHASE_FAIL with the answer in the bundle.
     */
    private void requestFail(String answer, MRGSPurchaseItem info, boolean cancelOperation){
        MRGSLog.error("Billing " + answer);
        MRGSPayLog.log("requestFail", "Answer from server " + answer, info);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        if (!cancelOperation) MRGSPayLog.instance().sendToServer(answer);
        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        message.obj = info;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        MRGSLog.function();
        // Both checks are needed: connected reflects the last setup result, while isReady reflects
        // the client's present state.
        return connected && billingClient.isReady();
    }

    private boolean isBillingAvailable(){
        MRGSLog.function();
        return connected && billingClient.isReady();
    }

    /** Implementation of PurchasesUpdatedListener interface
     *
     * This method is called, when user make decision about purchase.
     *
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        // An OK code with a null list does not match this branch; it falls through to the error
        // branch with the OK code as debug info.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        }else if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            proceedPurchasesError(Optional.ofNullable(purchases), "" + billingResult.getResponseCode());
        }
        // Cleared after every update, so the fallback in the cancel and error paths only refers to
        // the flow that just ended.
        currentSku = Optional.empty();
    }

    /**
     * With a list, each purchase fails by its own sku; without one, the sku of the flow just
     * started is used. Both pass cancelOperation true, so cancels are not sent to the server log.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> optionalPurchases) {
        if (optionalPurchases.isPresent()){
            for (Purchase purchase : optionalPurchases.get()){
                requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED",
                        getProductInfo(purchase.getSku()), true);
            }
        } else {
            requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED",
                    getProductInfo(currentSku.get()), true);
        }
    }

    /**
     * Like the cancel path, but each failure is also sent to the server log.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> optionalPurchases, String debugInfo) {
        MRGSLog.error("proceedPurchasesError: "  + debugInfo);
        if (optionalPurchases.isPresent()){
            for (Purchase purchase : optionalPurchases.get()){
                requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + debugInfo,
                        getProductInfo(purchase.getSku()), false);
            }
        } else {
            requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + debugInfo,
                    getProductInfo(currentSku.get()), false);
        }
    }

    /**
     * Copies the list and handles the purchases one after another on a single background task, off
     * the listener's thread.
     */
    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();
        final LinkedList<Purchase> pList = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : pList){
                    proceedPurchase(purchase);
                }
            }
        });
    }

    /** Handles a single purchase according to its purchase state.
     *
     * @param purchase - instance of Purchase.
     */

    private void proceedPurchase(Purchase purchase) {
        // Purchase states outside these three cases are ignored.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                requestFail("proceedPurchase UNSPECIFIED_STATE", getProductInfo(purchase.getSku()),false);
                break;
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
        }
    }

    /**
     * Gathers the raw product info, the store's JSON and signature, and the saved payload, then
     * logs, tracks and sends a receipt request. A purchase whose sku is not cached fails without
     * reaching the server.
     */
    private void purchaseComplete(Purchase purchase){
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(purchase.getSku());

        String productInfo = purchaseItemOptional.isPresent() ? purchaseItemOptional.get().rawPurchaseInfo : "";

        String purchaseData = purchase.getOriginalJson();
        String dataSignature = purchase.getSignature();
        // The payload comes from the per-sku file written at launch, not from the Purchase, and
        // defaults to an empty string.
        String developerPayload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");

        logPurchase(productInfo, purchaseData, dataSignature, developerPayload);

        sendPurchaseToTracker(productInfo, purchaseData, dataSignature);

        if (purchaseItemOptional.isPresent()){
            MRGSGooglePurchaseItem info = purchaseItemOptional.get();
            // Stores the token on the shared cached item.
            info.purchaseToken = purchase.getPurchaseToken();
            sendRequestToServer(purchase, info, developerPayload);
        } else {
            requestFail("[MRGS] purchaseComplete. Ошибка при покупке item is null", purchase.getSku(), null);
        }
    }

    private void logPurchase(String productInfo, String purchaseData, String dataSignature, String developerPayload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + productInfo);
        MRGSLog.vp("payload = "+developerPayload);
    }

    private void sendPurchaseToTracker(String productInfo, String purchaseData, String dataSignature) {
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()){
            MRGSMyTracker.getInstance().trackPurchaseEvent(productInfo, purchaseData, dataSignature);
        }
    }

    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem info, String payload) {

        // Receipt is a JSON object of the store signature and original purchase JSON.
        String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", purchase.getSignature()).addObject("data", purchase.getOriginalJson()));
        info.transactionId = getTransactionId(info.sku, purchase);
        info.resultCode = purchase.getPurchaseState();
        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        request.setGooglePurchaseInfo(info.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());

        // Prefers the exact micros price with its currency; for example 990000 micros becomes
        // 0.99. Otherwise info.price is used.
        if (info.getSkuDetails().getPriceAmountMicros() > 0
                && !MRGSStringUtils.isEmpty(info.getSkuDetails().getPriceCurrencyCode())) {
            request.setPrice(info.getSkuDetails().getPriceAmountMicros() * 0.000001, info.getSkuDetails().getPriceCurrencyCode());
        } else {
            request.setPrice(info.price);
        }

        // Applied after the price above, so rewarded items always report 0.0 USD.
        if (info.type.equals(REWARDED)) {
            request.setPrice(0.0, "USD");
        }

        request.setProductDescription(info.description)
                .setProductTitle(info.title)
                .setProductSku(info.sku)
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(info.transactionId)
                .setDeveloperPayload(payload)
                .setBilling("google");

        // Consumables take the user id saved with the payload at launch, then the current user,
        // then an empty string; other types use the current user only.
        if (info.type.equals(CONS) || info.type.equals(REWARDED)) {
            request.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(getCurrentUser().orElse("")));
        } else {
            request.setUserId(getCurrentUser().orElse(""));
        }

        // Purchases with an empty order id are flagged as promo.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            request.setPromoFlag(true);
        }

        // Offer price uses introductory micros with the regular price's currency code, falling
        // back to the introductory price string.
        if (info.hasIntroductoryPrice()){
            if (info.getSkuDetails().getIntroductoryPriceAmountMicros() >0
                    && !MRGSStringUtils.isEmpty(info.getSkuDetails().getPriceCurrencyCode())) {
                request.addOfferPrice(info.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001, info.getSkuDetails().getPriceCurrencyCode());
            } else {
                request.addOfferPrice(info.getSkuDetails().getIntroductoryPrice());
            }
        }


        request.setProductType(info.type);

        MRGSLog.vp("billing params2Send = " + request.build());
        // The request is buffered for sending; the server's answer returns through requestSuccess
        // or requestFail.
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.v("информация о товаре отправлена");
    }

    private void purchasePending(Purchase purchase){
        MRGSLog.function();
        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_PENDING;
        // The delegate gets the cached item for the sku as the pending purchase.
        message.obj = getProductInfo(purchase.getSku());
        handler.sendMessage(message);
    }

    /**
     * Looks up the purchase token by querying owned in-app purchases and matching on sku, then
     * consumes it. Delegate success is posted only after the store confirms the consume.
     */
    private void consumeBuyedItemAsync(final String answer, final MRGSGooglePurchaseItem item){
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK){
                    for (final Purchase purchase : result.getPurchasesList()){
                        if (purchase.getSku().equals(item.sku)){
                            ConsumeParams.Builder params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                            billingClient.consumeAsync(params.build(), new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        callDelegateSuccess(answer, item);
                                    }else {
                                        requestFail("[MRGS] consumeBuyedItemAsync error: " + billingResult.getDebugMessage(), item, false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    requestFail("[MRGS] consumeBuyedItemAsync get purchases error: " + result.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    /**
     * Queries owned purchases of the item's store type and matches on sku. An already acknowledged
     * purchase succeeds at once; otherwise success is posted after the acknowledge callback
     * returns OK.
     */
    private void acknowladgeBoughtItemAsync(final String answer, final MRGSGooglePurchaseItem item){
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK){
                    for (final Purchase purchase : result.getPurchasesList()){
                        if (purchase.getSku().equals(item.sku)){
                            if (purchase.isAcknowledged()){
                                callDelegateSuccess(answer, item);
                            } else {
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                            callDelegateSuccess(answer, item);
                                        } else {
                                            requestFail("[MRGS] acknowladgeBoughtItemAsync error: " + billingResult.getDebugMessage(), item, false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    requestFail("[MRGS] acknowladgeBoughtItemAsync get purchases error: " + result.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    /**
     * Prefers the token already stored on the item, then queries owned purchases of its store
     * type; it is empty when nothing matches or the query fails.
     */
    private Optional<String> getPurchaseToken(MRGSGooglePurchaseItem item){
        MRGSLog.v("getPurchaseToken for sku: " + item.sku + " and type: " + item.type);
        if (!MRGSStringUtils.isEmpty(item.purchaseToken)){
            return Optional.of(item.purchaseToken);
        }
        Purchase.PurchasesResult result = billingClient.queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK){
            for (Purchase purchase : result.getPurchasesList()){
                if (purchase.getSku().equals(item.sku)){
                    return Optional.ofNullable(purchase.getPurchaseToken());
                }
            }
        } else {
            MRGSLog.error("getPurchaseToken: " + result.getBillingResult().getDebugMessage());
        }

        return Optional.empty();
    }

    /**
     * Queries product details one batch at a time, in-app first and then subscriptions, each next
     * query being started from the previous response. It hands the accumulated items to the
     * listener once the batch queue is empty.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {
        private BillingClient client;
        /**
         * Maps sku to its MRGS type so each store result can be tagged; for a duplicated sku the
         * last type given wins.
         */
        private TreeMap<String, String> mrgsProductTypes = new TreeMap<>();
        private Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private MRGSSkuDetailsListener listener;
        private ArrayList<MRGSGooglePurchaseItem> result;

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> result);
        }


        /**
         * Splits the ids by type: [("a","cons"), ("b","subs"), ("c","noncons")] gives the queue
         * INAPP:[a, c] then SUBS:[b]. Empty lists add no batch.
         */
        SkuDetailsCollector(ArrayList<Pair<String,String>> idList, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            result = new ArrayList<>(idList.size());
            ArrayList<String> inappList = new ArrayList<>();
            ArrayList<String> subsList = new ArrayList<>();
            for (Pair<String,String> item : idList) {
                mrgsProductTypes.put(item.first, item.second);
                if (SUBS.equals(item.second)) {
                    subsList.add(item.first);
                }
                else  {
                    inappList.add(item.first);
                }
            }

            if (inappList.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inappList));
            }
            if (subsList.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.SUBS,subsList));
            }
        }

        /**
         * Starts or continues the chain. With nothing left in the queue it delivers the result,
         * including an empty one.
         */
        public void collect() {
            MRGSPair<String, List<String>> item = items.poll();
            if (item != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(item.second).setType(item.first);
                client.querySkuDetailsAsync(params.build(), this);
            } else {
                listener.onSkuDetailsResponse(result);
            }
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
            // On a non-OK response the chain stops after logging, and the listener is not called.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(list);
                collect();
            } else {
                MRGSLog.error("Error loading skuDetails. Response code: " + billingResult.getResponseCode());
            }
        }

        private void fillResult(List<SkuDetails> details) {
            for (SkuDetails item : details) {
                MRGSGooglePurchaseItem purchaseItem = MRGSGooglePurchaseItem.fromGoogleDetails(item);
                // The store result has no MRGS type, so it is looked up by the returned sku.
                purchaseItem.type = mrgsProductTypes.get(item.getSku());
                result.add(purchaseItem);
            }
        }
    }

    //работа с developerPayload
    private boolean putDeveloperPayload (String sku, String payload){
        // Saves {userId, developerPayload} JSON for the sku and rewrites the whole file; a null
        // payload is stored as an empty string. Returns false without a user or an sku.
        Optional<String> user = getUserId();

        if (!user.isPresent()){
            return false;
        }

        if (sku == null){
            return false;
        }

        MRGSMap data = new MRGSMap();
        data.setObject("userId", user.get());
        data.setObject("developerPayload", payload == null ? "" : payload);
        String json = data.asJsonString();
        developerPayload.put(sku, json);
        saveSkuDeveloperPayload(developerPayload);
        return true;
    }

    /**
     * Reloads the map from file if it is null; a null sku gives empty.
     */
    private Optional<String> getDeveloperPayload (String sku){
        if (developerPayload == null){
            Optional<MRGSMap> optional = loadSkuDeveloperPayload();
            developerPayload = optional.isPresent() ? optional.get() : new MRGSMap();

        }

        if (sku != null){
            return Optional.ofNullable((String) developerPayload.get(sku));
        }

        return Optional.empty();
    }

    /**
     * Returns the saved userId; if the stored string does not parse to a map, the raw stored
     * string is returned instead.
     */
    private Optional<String> getUserFromDeveloperPayload(String sku){
        Optional<String> optional = getDeveloperPayload(sku);
        if (optional.isPresent()){

            MRGSMap json = MRGSJson.mapWithString(optional.get());

            if (json != null){
                return Optional.ofNullable((String)json.get("userId"));
            }
        }

        return optional;
    }

    /**
     * Same lookup as getUserFromDeveloperPayload, but for the caller's original payload field.
     */
    private Optional<String> getOriginalDeveloperPayload(String sku){
        Optional<String> optional = getDeveloperPayload(sku);
        if (optional.isPresent()){

            MRGSMap json = MRGSJson.mapWithString(optional.get());

            if (json != null){
                return Optional.ofNullable((String)json.get("developerPayload"));
            }
        }

        return optional;
    }

    /**
     * Serializes the whole map to UTF-8 JSON, encodes it with the fixed key and writes it over the
     * pasteboard file.
     */
    private void saveSkuDeveloperPayload(MRGSMap developerPayload) {
        if (developerPayload == null) {
            return;
        }
        byte[] data = developerPayload.asJsonString().getBytes(Charset.forName("utf-8"));

        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();

        byte[] encodeData = MRGS.encode(data, key);

        MRGSFileManager.writeFile(encodeData, getPayloadPath());
    }

    /**
     * A missing file or data that fails to decode gives empty, so callers fall back to an empty
     * map.
     */
    private Optional<MRGSMap> loadSkuDeveloperPayload() {
        byte[] savedData = MRGSFileManager.readFile(getPayloadPath());
        if (savedData == null) {
            return Optional.empty();
        }

        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes();

        byte[] decodeData = MRGS.decode(savedData, key);

        if (decodeData == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }

        String json =  new String(decodeData, Charset.forName("utf-8"));
        return Optional.ofNullable(MRGSJson.mapWithString(json));
    }

    private String getPayloadPath() {
        return MRGSFileManager.getPastboardPath() + "developerPayload.dat";
    }

    /**
     * The two test skus get a fresh unique id plus time, so repeated test buys never share an id.
     * Otherwise the order id is used, or, when it is empty, an md5 of sku, purchase time and
     * token, which stays stable for the same purchase.
     */
    private static String getTransactionId(String aSku, Purchase purchase) {
        String result;
        if ("android.test.purchased".equals(aSku) || "android.test.reward".equals(aSku)) {
            result = MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            result = MRGSStringUtils.isEmpty(purchase.getOrderId()) ?  MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken()) : purchase.getOrderId();
        }
        return result;
    }

    /**
     * A user counts only when its "slot" value parses to a number above zero.
     */
    private static Optional<String> getCurrentUser () {
        MRGSMap user = MRGSUsers.instance().getCurrentUser();

        if (user != null && user.objectForKey("slot") != null && Integer.parseInt(user.objectForKey("slot").toString()) > 0){
            return Optional.ofNullable(user.objectForKey("userId").toString());
        }
        return Optional.empty();
    }

}
