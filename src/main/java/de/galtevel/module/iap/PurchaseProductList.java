package de.galtevel.module.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the billing service reports as owned, by SKU.
 */
public class PurchaseProductList {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
