/*
 * Checks the R.id.adView TextView on BirthdayActivity. By default it is visible with the text
 * "Ad". It stays visible after AdFreeStart finishes without a purchase. It is gone once
 * TestPurchases marks SKU_PREMIUM as owned. AdShowFragment.mIsPremium is reset before each test so
 * one test's outcome cannot leak into the next.
 */
package my.cylavik.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import my.cylavik.BirthdayActivity;
import my.cylavik.PhoneContacts;
import my.cylavik.R;

/** The banner below the main screen, and the ad-free purchase. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Before
    public void freshProcess() {
        // a static of the app: a new process starts without it
        AdShowFragment.mIsPremium = false;
        // Contacts are installed and AsyncTask work runs inline so that the main screen can load
        // synchronously in every test.
        PhoneContacts.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static TextView banner() {
        // A new main screen is built on each call, and idling lets its banner setup finish before
        // the view is read.
        BirthdayActivity main = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) main.findViewById(R.id.adView);
    }

    @Test
    public void mainScreenShowsTheBanner() {
        TextView banner = banner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());
        assertFalse(AdShowFragment.mIsPremium);
    }

    @Test
    public void adFreePurchaseEndsUnpaidAndTheBannerStays() {
        AdFreeStart purchase = Robolectric.buildActivity(AdFreeStart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing owned, the purchase activity finishes by itself. banner() then builds a
        // fresh main screen, so the check sees the state after the unpaid attempt.
        assertTrue(purchase.isFinishing());
        assertFalse(AdShowFragment.mIsPremium);
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void paidAdFreeHidesTheBanner() {
        // Ownership is registered before the main screen is built, so its startup check finds the
        // purchase.
        TestPurchases.own(RuntimeEnvironment.getApplication(), AdShowFragment.SKU_PREMIUM);
        TextView banner = banner();
        assertTrue(AdShowFragment.mIsPremium);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
