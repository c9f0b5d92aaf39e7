/*
 * Stand-in for Play Billing's SkuDetails (com.android.billingclient:billing 3.x): a product of the
 * store's list, by its SKU.
 */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
