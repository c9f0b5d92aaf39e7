/*
 * Drives FiveStarsDialog through repeated starts, each startOnce counting one start and returning
 * the dialog if one was shown. The rating then chooses between the store page and a mail to the
 * given address. The first counted start is also what Main uses to skip its agreement after a
 * week.
 */
package my.cylavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import my.cylavik.BirthdayActivity;
import my.cylavik.Constants;
import my.cylavik.Main;
import my.cylavik.R;

@RunWith(RobolectricTestRunner.class)
public class FiveStarsDialogTest {

    /**
     * Returns the latest AlertDialog Robolectric saw, so it stays null only while no dialog has
     * been shown.
     */
    private static AlertDialog startOnce(Activity activity) {
        new FiveStarsDialog(activity, "feedback@mail.example").setRateText("Rate").setPositiveButtonText("Yes")
                .setNegativeButtonText("Later").setNeverButtonText("Never").showAfter();
        // Lets any main-thread work that showAfter queued run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Asked on the fifth start; five stars open the store page and end the asking. */
    @Test
    public void fifthStartAsksAndHighRatingOpensStore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        for (int i = 1; i < FiveStarsDialog.LAUNCHES_BEFORE_ASK; i++) assertNull(startOnce(activity));
        AlertDialog dialog = startOnce(activity);
        ((RatingBar) dialog.findViewById(R.id.rate_stars)).setRating(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store page is addressed by the app's package id.
        assertEquals("market://details?id=my.cylavik", store.getDataString());
        // Without reset the earlier dialog would still be returned and the nulls below could not
        // pass.
        ShadowAlertDialog.reset();
        // A full LAUNCHES_BEFORE_ASK further starts show nothing, so a high rating ends the
        // asking.
        for (int i = 0; i < FiveStarsDialog.LAUNCHES_BEFORE_ASK; i++) assertNull(startOnce(activity));
    }

    /** A low rating writes to the given address instead. */
    @Test
    public void lowRatingOpensMail() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertDialog dialog = null;
        // The last of these starts is the one that asks.
        for (int i = 0; i < FiveStarsDialog.LAUNCHES_BEFORE_ASK; i++) dialog = startOnce(activity);
        ((RatingBar) dialog.findViewById(R.id.rate_stars)).setRating(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO data whose scheme-specific part is the address given to the constructor.
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
    }

    /** The first start it counts is the one from which Main assumes the agreement after a week. */
    @Test
    public void firstStartCountsForTheAgreementWeek() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        startOnce(activity);
        SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
        long first = rater.getLong(Constants.first_launch, 0);
        assertTrue(first > 0);
        // Moves the first start 8 days back (691,200,000 ms), past the week.
        rater.edit().putLong(Constants.first_launch, first - 8 * 24 * 3600 * 1000L).commit();

        Main main = Robolectric.setupActivity(Main.class);
        // Main shows no agreement dialog and goes straight to BirthdayActivity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(BirthdayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
