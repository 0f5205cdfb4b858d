/*
 * Accumulates a server request's data in three maps. The action goes into the GET map,
 * addPostParam fills POST and addSendingParam fills SENDING_PARAMS. build wraps them into the
 * nested layout the transfer manager reads: only the params part is sent, and SENDING_PARAMS goes
 * back to the handler on failure. BankCheckReceipt adds setters for a purchase check, each writing
 * one or two POST keys, and records whether the check is for statistics only.
 */
package ru.pelraro.mrgservice;

/**
 * A request to the services' server: build() gives
 * {"params": {"GET": {"action": A}, "POST": {...}}, "SENDING_PARAMS": {...}}, where params is what
 * is sent and SENDING_PARAMS stays here for the answer's handler.
 */
public class MRGSRequest {

    private final MRGSMap get = new MRGSMap();
    private final MRGSMap post = new MRGSMap();
    /**
     * Kept apart from the sent params, since MRGSTransferManager serialises only "params".
     */
    private final MRGSMap sendingParams = new MRGSMap();

    public MRGSRequest(String action) {
        get.setObject("action", action);
    }

    public void addPostParam(String key, Object value) {
        // Setting the same key again replaces the earlier value.
        post.setObject(key, value);
    }

    public void addSendingParam(String key, Object value) {
        sendingParams.setObject(key, value);
    }

    public MRGSMap build() {
        // The three maps are put in by reference, not copied. Params added after build therefore
        // still show up in a map built earlier.
        MRGSMap params = new MRGSMap().addObject("GET", get).addObject("POST", post);
        return new MRGSMap().addObject("params", params).addObject("SENDING_PARAMS", sendingParams);
    }

    /**
     * A purchase's receipt for the server to check.
     */
    public static class BankCheckReceipt extends MRGSRequest {

        public BankCheckReceipt(boolean statOnly) {
            super("BankCheckReceipt");
            // Recorded for the answer's handler only; it is never among the POST keys that are
            // sent.
            addSendingParam("PAYMENT_STAT_ONLY", statOnly);
        }

        public void setGooglePurchaseInfo(String productInfo, String purchaseData, String dataSignature) {
            addPostParam("productInfo", productInfo);
            addPostParam("purchaseData", purchaseData);
            addPostParam("dataSignature", dataSignature);
            // The product info is sent and also kept under GOOGLE_ITEM in SENDING_PARAMS. The
            // transfer manager passes that map to uploadFailed.
            addSendingParam("GOOGLE_ITEM", productInfo);
        }

        /**
         * Both setPrice forms write the same "price" key, one as a double with a currency and one
         * as text. Whichever runs last wins, and the text form leaves any earlier currency in
         * place.
         */
        public void setPrice(double price, String currency) {
            addPostParam("price", price);
            addPostParam("currency", currency);
        }

        public void setPrice(String price) {
            addPostParam("price", price);
        }

        public void addOfferPrice(double price, String currency) {
            addPostParam("offerPrice", price);
            addPostParam("offerCurrency", currency);
        }

        public void addOfferPrice(String price) {
            addPostParam("offerPrice", price);
        }

        /**
         * These setters return the request so they can be chained. setUserId and the setters after
         * it return nothing.
         */
        public BankCheckReceipt setProductDescription(String description) {
            addPostParam("description", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            addPostParam("title", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            addPostParam("sku", sku);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            addPostParam("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            addPostParam("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            addPostParam("developerPayload", payload);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            addPostParam("billing", billing);
            return this;
        }

        public void setUserId(String userId) {
            addPostParam("userId", userId);
        }

        public void setPromoFlag(boolean promo) {
            addPostParam("promo", promo);
        }

        public void setProductType(String type) {
            addPostParam("productType", type);
        }
    }
}
