/*
 * Stand-in for Play Billing's BillingClient (com.android.billingclient:billing 3.x), which talks
 * to the Play Store app. This one answers unpaid: the store's product list holds the app's ad-free
 * product, no purchase is owned, and a purchase flow ends as cancelled by the user (nobody can pay
 * on this machine). Callbacks come on the main thread, as with the real client, and stop after
 * endConnection.
 * Only test code may make a purchase owned: OWNED is package-private and is filled by a test-side
 * class of this package (src/test/java/com/android/billingclient/api).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BillingClient {
    private static final String TAG = "BillingClient";

    /** The products the app has in the store: its ad-free product, bought once. */
    private static final List<String> STORE_PRODUCTS = Arrays.asList("adsfree312gtr573dft");

    /** The purchases the user owns, per app (application context); empty unless a test adds one. */
    static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<>();

    private final Context appContext;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        appContext = context.getApplicationContext();
        purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (SkuType.INAPP.equals(params.skuType) && STORE_PRODUCTS.contains(sku)) {
                found.add(new SkuDetails(sku));
            }
        }
        post(() -> listener.onSkuDetailsResponse(ok(), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (OWNED) {
            List<Purchase> all = OWNED.get(appContext);
            if (all != null && SkuType.INAPP.equals(skuType)) owned.addAll(all);
        }
        return new Purchase.PurchasesResult(ok(), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "Purchase flow for " + params.skuDetails.getSku() + ": no payment is possible here, cancelled.");
        post(() -> purchasesListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (OWNED) {
            List<Purchase> all = OWNED.get(appContext);
            if (all != null) {
                for (Purchase purchase : all) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
                }
            }
        }
        post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private void post(Runnable callback) {
        mainHandler.post(() -> {
            if (connected) callback.run();
        });
    }
}
