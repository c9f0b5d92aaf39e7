package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;

/**
 * Test code only: the key to the Play Billing stand-in's paid answer. own(context, sku) makes the
 * product owned by this app's user, as if bought; the stand-in forgets it with the application.
 */
public final class TestPurchases {
    private TestPurchases() {
    }

    public static void own(Context context, String sku) {
        synchronized (BillingClient.OWNED) {
            BillingClient.OWNED.computeIfAbsent(context.getApplicationContext(), c -> new ArrayList<>())
                    .add(new Purchase(sku, "test-token-" + sku));
        }
    }
}
