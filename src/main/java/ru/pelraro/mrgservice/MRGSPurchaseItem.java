/*
 * Holds a product's details and, after a purchase, its transaction data as public fields.
 * createWithPurchaseInfo fills them from the store's product JSON.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product and, once bought, its purchase.
 */
public class MRGSPurchaseItem {

    public String sku;
    public String type;
    public String developerPayload;
    public String price;
    public String title;
    public String description;
    public String transactionId;
    public int resultCode;
    public String rawPurchaseInfo;

    /**
     * Reads the product JSON as the store gives it ("productId", "type", "price", "title",
     * "description").
     */
    public static MRGSPurchaseItem createWithPurchaseInfo(String json) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        // Set before parsing, so the raw text is kept even when it is not valid JSON. In that case
        // every other field stays null.
        item.rawPurchaseInfo = json;
        try {
            JSONObject info = new JSONObject(json);
            // optString with a null fallback keeps a missing key as null rather than an empty
            // string.
            item.sku = info.optString("productId", null);
            item.type = info.optString("type", null);
            item.price = info.optString("price", null);
            item.title = info.optString("title", null);
            item.description = info.optString("description", null);
        } catch (JSONException e) {
            MRGSLog.error("MRGSPurchaseItem createWithPurchaseInfo: " + e.getMessage());
        }
        return item;
    }
}
