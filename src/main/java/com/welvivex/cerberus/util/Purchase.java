package com.welvivex.cerberus.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the fields of its JSON, the JSON itself and its signature.
 */
public class Purchase {

    public final String orderId;
    public final String sku;
    public final int purchaseState;
    public final String developerPayload;
    public final String token;
    public final String signedData;
    public final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Malformed JSON throws JSONException; missing fields become "" or 0 instead of failing.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
        // Takes "token", then "purchaseToken", and an empty string when neither is present.
        token = json.optString("token", json.optString("purchaseToken"));
        // Kept exactly as received, because the signature covers this text; JSON serialised again
        // could differ from it.
        signedData = jsonPurchaseInfo;
        this.signature = signature;
    }
}
