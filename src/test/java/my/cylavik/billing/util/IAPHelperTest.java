package my.cylavik.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.TestPurchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPHelperTest {
    private static final String SKU = "adsfree312gtr573dft";
    private final List<String> calls = new ArrayList<>();
    private HashMap<String, SkuDetails> products;
    private List<Purchase> owned;

    private final IAPHelper.IAPHelperListener listener = new IAPHelper.IAPHelperListener() {
        public void onSkuListResponse(HashMap<String, SkuDetails> map) { products = map; }
        public void onPurchasehistoryResponse(List<Purchase> list) { owned = list; }
        public void onPurchaseCompleted(Purchase purchase) { calls.add("completed " + purchase.getSku()); }
        public void onPurchaseClose() { calls.add("close"); }
    };

    @Test
    public void unpaidStoreOffersTheProductAndThePurchaseFlowEndsClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAPHelper helper = new IAPHelper(activity, listener, Collections.singletonList(SKU));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, owned.size());
        assertEquals(SKU, products.get(SKU).getSku());

        helper.launchBillingFLow(products.get(SKU));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("close"), calls);
    }

    @Test
    public void ownedPurchaseIsReportedAndAcknowledged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestPurchases.own(activity, SKU);
        new IAPHelper(activity, listener, Collections.singletonList(SKU));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SKU, owned.get(0).getSku());
        assertTrue(owned.get(0).isAcknowledged());
    }
}
