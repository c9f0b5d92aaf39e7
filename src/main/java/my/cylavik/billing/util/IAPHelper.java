/*
 * Wraps Play Billing for a fixed list of in-app products. The constructor builds the client, with
 * this object as its purchase listener, and starts connecting. Once connected, it reports the
 * owned purchases and then asks the store for the product details, whose answer comes back
 * asynchronously. launchBillingFLow needs SkuDetails from onSkuListResponse, and its outcome
 * arrives in onPurchasesUpdated. Each PURCHASED purchase is acknowledged here, and endConnection
 * releases the client.
 */
package my.cylavik.billing.util;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Play Billing for the in-app products skuIds: on connecting it reports the owned purchases
 * (onPurchasehistoryResponse) and the products the store offers (onSkuListResponse; empty when
 * billing cannot be set up); a purchase flow ends in onPurchaseCompleted or onPurchaseClose.
 * Purchases are acknowledged here.
 */
public class IAPHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IAPHelper";
    private final Activity activity;
    private final IAPHelperListener listener;
    private final List<String> skuIds;
    private final BillingClient billingClient;

    public interface IAPHelperListener {
        void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap);

        void onPurchasehistoryResponse(List<Purchase> purchaseList);

        void onPurchaseCompleted(Purchase purchase);

        void onPurchaseClose();
    }

    public IAPHelper(Activity activity, IAPHelperListener listener, List<String> skuIds) {
        this.activity = activity;
        this.listener = listener;
        this.skuIds = skuIds;
        // Pending purchases are enabled, and both getPurchasedItems and onPurchasesUpdated let
        // only PURCHASED ones through.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Owned purchases are read synchronously and reported first; the details request
                // follows.
                getPurchasedItems();
                getSkuDetails();
            } else {
                Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
                // On a failed setup only an empty product map is sent, and
                // onPurchasehistoryResponse is not called.
                listener.onSkuListResponse(new HashMap<>());
            }
        });
    }

    private void getPurchasedItems() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Null means the query failed, unlike an empty list, which means nothing is owned.
            listener.onPurchasehistoryResponse(null);
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : result.getPurchasesList()) {
            // Pending purchases and other states are not counted as owned.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                acknowledge(purchase);
                owned.add(purchase);
            }
        }
        listener.onPurchasehistoryResponse(owned);
    }

    private void getSkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
            // A failed query or a null list yields an empty map; otherwise each detail is keyed by
            // its product id.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsHashMap.put(skuDetails.getSku(), skuDetails);
                }
            }
            listener.onSkuListResponse(skuDetailsHashMap);
        });
    }

    public void launchBillingFLow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The result only says whether the flow started; the purchase itself is reported to
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Purchase flow not started: " + result.getDebugMessage());
            listener.onPurchaseClose();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each PURCHASED item gets its own onPurchaseCompleted. When none came, whether from a
        // cancel, an error or only pending items, onPurchaseClose is called once.
        boolean completed = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    acknowledge(purchase);
                    listener.onPurchaseCompleted(purchase);
                    completed = true;
                }
            }
        }
        if (!completed) {
            Log.d(TAG, "Purchase flow ended without a purchase: " + billingResult.getResponseCode());
            listener.onPurchaseClose();
        }
    }

    private void acknowledge(Purchase purchase) {
        // Purchases that are already acknowledged are skipped; the acknowledgement runs
        // asynchronously and its result is only logged.
        if (purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, billingResult ->
                Log.d(TAG, "Acknowledged " + purchase.getSku() + ": " + billingResult.getResponseCode()));
    }

    public void endConnection() {
        // Closes the billing connection; this helper never connects again, since only the
        // constructor starts a connection.
        billingClient.endConnection();
    }
}
