/*
 * Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient:billing 3.x):
 * the callback that BillingClient reports to on the main thread.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
