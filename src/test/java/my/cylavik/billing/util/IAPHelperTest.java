/*
 * Checks that IAPHelper acknowledges a purchase already owned when it starts. SKU_PREMIUM is
 * marked owned before the helper is created, the listener records only what
 * onPurchasehistoryResponse delivers, and idling lets the helper's callbacks run. The first
 * purchase received must then report isAcknowledged.
 */
package my.cylavik.billing.util;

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

    /** An owned purchase is acknowledged, as Play Billing requires (it refunds one left unacknowledged). */
    @Test
    public void ownedPurchaseIsAcknowledged() {
        // Filled by the history callback. If no purchase arrives, owned.get(0) throws and the test
        // fails.
        List<Purchase> owned = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before the helper exists, so its first query already sees the purchase.
        TestPurchases.own(activity, AdShowFragment.SKU_PREMIUM);
        new IAPHelper(activity, new IAPHelper.IAPHelperListener() {
            public void onSkuListResponse(HashMap<String, SkuDetails> map) { }
            public void onPurchasehistoryResponse(List<Purchase> list) { owned.addAll(list); }
            public void onPurchaseCompleted(Purchase purchase) { }
            public void onPurchaseClose() { }
        }, Collections.singletonList(AdShowFragment.SKU_PREMIUM));
        // Runs the helper's queued main-thread work and callbacks before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owned.get(0).isAcknowledged());
    }
}
