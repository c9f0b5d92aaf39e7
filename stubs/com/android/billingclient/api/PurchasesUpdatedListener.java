/*
 * Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing 3.x):
 * the callback that BillingClient reports to on the main thread.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
