/*
 * Stand-in for the app store's billing service. It takes no payment: it owns no purchase unless a
 * test's own call gives it one, and a buy request answers 7 (already owned) for an owned sku and
 * otherwise 1 (user canceled), as when the buyer does not pay.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {

    /** Owned purchases: item type, sku, purchase JSON, token. */
    private final List<String[]> owned = new ArrayList<>();

    /** Gives the store a purchase of the sku; for tests only. */
    public void givePurchase(String type, String sku, String packageName) throws JSONException {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "order-" + (owned.size() + 1)).put("packageName", packageName)
                .put("productId", sku).put("purchaseState", 0).put("purchaseToken", token).toString();
        owned.add(new String[] {type, sku, json, token});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 (OK), whatever the version or type.
        return 0;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                skus.add(purchase[1]);
                data.add(purchase[2]);
                // Signatures are empty, whereas the real store signs each purchase.
                signatures.add("");
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.removeIf(purchase -> purchase[3].equals(purchaseToken)) ? 0 : 8;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku,
                                            String type, String developerPayload) {
        boolean alreadyOwned = owned.stream().anyMatch(purchase -> purchase[1].equals(sku));
        Bundle reply = new Bundle();
        // No BUY_INTENT is ever included.
        reply.putInt("RESPONSE_CODE", alreadyOwned ? 7 : 1);
        return reply;
    }
}
