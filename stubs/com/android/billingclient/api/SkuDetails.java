/*
 * Stand-in for Play Billing's SkuDetails (com.android.billingclient:billing 3.x): a product of the
 * store's list, by its SKU and type.
 */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
