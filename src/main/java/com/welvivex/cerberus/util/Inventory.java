package com.welvivex.cerberus.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store says are owned, by sku.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by sku, so a later purchase of the same sku replaces the earlier one.
        purchases.put(purchase.sku, purchase);
    }
}
