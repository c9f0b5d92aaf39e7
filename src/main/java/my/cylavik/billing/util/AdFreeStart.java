/*
 * Runs the purchase flow for the single premium product and closes itself when that flow ends.
 * onCreate builds an IAPHelper for a one-item product list with this activity as its listener.
 * When product details arrive, the billing flow is launched, or an error dialog is shown if no
 * details came back. A completed premium purchase sets the static premium flag shared with
 * AdShowFragment before finishing. The helper connection is ended in onDestroy.
 */
package my.cylavik.billing.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import my.cylavik.R;

public class AdFreeStart extends AppCompatActivity implements IAPHelper.IAPHelperListener {
    public static final String TAG = null;
    IAPHelper iapHelper;
    HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
    // Google Play Licensing Key
    static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Product IDs
    static final String SKU_PREMIUM = "adsfree312gtr573dft";

    // Activity Result Request Code
    static final int RC_REQUEST = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.making_bar);

        // The helper is asked about exactly one product, SKU_PREMIUM.
        List<String> arraySkuList = Arrays.asList(new String[]{SKU_PREMIUM});
        iapHelper = new IAPHelper(this, this, arraySkuList);

        Log.d(TAG, "Creating IAP helper.");

    }

    /**
     * Launches only while the activity is not finishing and some product details have arrived, so
     * a late callback after finish() starts no flow.
     */
    private void AdsFree(String sku) {
        if (!isFinishing()) {
            if (!skuDetailsHashMap.isEmpty()) {
                iapHelper.launchBillingFLow(skuDetailsHashMap.get(sku));
            }
        }
    }

    public void updateUi() {
    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap) {
        // The callback's map replaces the field. An empty map is the only case treated as billing
        // being unavailable.
        this.skuDetailsHashMap = skuDetailsHashMap;
        if (!this.skuDetailsHashMap.isEmpty())
            AdsFree(SKU_PREMIUM);
        else
            complain("In-app billing is not supported on this device.");
    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchaseList) {
        if (purchaseList != null) {
            for (Purchase purchases : purchaseList) {
                String sku = purchases.getSku();
                switch (sku) {
                    case SKU_PREMIUM:
                        break;
                }
            }
        }
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        updatePurchase(purchase);
    }

    @Override
    public void onPurchaseClose() {
        finish();
    }


    private void updatePurchase(Purchase purchase) {
        Log.d(TAG, "Purchase finished: purchase: " + purchase);

        String sku = purchase.getSku();
        // Any product other than SKU_PREMIUM falls through the switch, leaving the activity open
        // and the flag unchanged.
        switch (sku) {
            case SKU_PREMIUM:
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                // Static flag that AdShowFragment also sets from purchase history, so it stays set
                // for the life of the process.
                AdShowFragment.mIsPremium = true;
                finish();
                break;
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null only if onCreate never reached the helper's construction.
        if (iapHelper != null) {
            iapHelper.endConnection();
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);

        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(AdFreeStart.this);
        bld.setMessage(message);
        // Pressing OK finishes the activity, so every error reported through complain also closes
        // this screen.
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


}
