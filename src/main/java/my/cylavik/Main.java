/*
 * Launch screen that sends the user either through the consent flow or through a one-time user
 * agreement, then on to BirthdayActivity. onCreate picks the path with LocaleHelper.isEEAcountry:
 * the consent path runs consentForm, whose callbacks lead to handleConsentResult and then
 * startMain. The other path runs startBirthdays, which either starts the main screen or shows
 * UserAgreeDialogFragment, whose answer comes back through onDialogClick. Ad permission is judged
 * from IAB TCF strings in the default shared preferences, where a '1' at a 1-based position marks
 * a granted purpose or vendor. Every exit to the main screen goes through startMain, which
 * finishes this activity.
 */
package my.cylavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import my.cylavik.util.LocaleHelper;
import my.cylavik.util.UserAgreeDialogFragment;

public class Main extends AppCompatActivity implements UserAgreeDialogFragment.NoticeDialogListener {
    /**
     * Set by consentForm and read again by the dialog's Yes button, which resets it; stays null on
     * the agreement path.
     */
    private ConsentInformation consentInformation;
    /**
     * Created lazily by showProgressDialog and reused when consentForm runs again; null until the
     * first call.
     */
    ProgressDialog pDialog;

    /**
     * Used as the log tag for consent errors; showDialog uses the same text as its fragment tag.
     */
    private final static String DIALOG_TAG = "user agreement";

    /**
     * Called back by UserAgreeDialogFragment once the agreement dialog is answered.
     */
    @Override
    public void onDialogClick() {
        startMain();
    }

    private void showProgressDialog() {
        // Consent callbacks can arrive after the activity is gone, and a dialog cannot be shown on
        // a destroyed activity's window, so it returns early.
        if (isDestroyed()) return;
        // Reusing one instance keeps a second consentForm run from stacking progress dialogs.
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot skip the wait; only dismissProgressDialog or
            // onDestroy remove it.
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    private void dismissProgressDialog() {
        if (isDestroyed()) return;
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * When ads cannot be requested (the form failed or was dismissed), the app continues to the
     * main screen, as it does when the consent update fails.
     */
    private void handleConsentResult(Activity activity, ConsentInformation consentInformation) {

        if (consentInformation.canRequestAds()) {

            boolean canShowAds = canShowAds(activity);
            boolean isEEA = isGDPR(activity);

            // The user is asked only when GDPR applies and the stored choices fail canShowAds; for
            // example, gdprApplies = 1 with purpose 1 refused makes canShowAds false and shows
            // this dialog.
            if (!canShowAds && isEEA) {

                // Build the alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.no_ads_disallow)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Reset clears the stored consent so the next request shows the
                                // form again; consentForm then reruns the whole flow, including
                                // the progress dialog.
                                Main.this.consentInformation.reset();
                                consentForm();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Declining closes the launch activity without starting the main
                                // screen.
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                startMain();
            }

        } else {
            startMain();
        }
    }

    /**
     * Prints the computed consent flags to standard output, each line prefixed with TEST.
     */
    private void logConsentChoices(Activity activity) {

        boolean canShowAds = canShowAds(activity);
        boolean isEEA = isGDPR(activity);

        System.out.println("TEST:    user consent choices");
        System.out.println("TEST:    is EEA = " + isEEA);
        System.out.println("TEST:    can show ads = " + canShowAds);
        System.out.println("TEST:    can show personalized ads = " + canShowPersonalizedAds(activity));
    }

    /**
     * Positions are 1-based. A short or empty string yields false. For example, with "1101", index
     * 3 gives false, index 4 gives true, and index 5 gives false because the length 4 is less than
     * 5.
     */
    private boolean hasAttribute(String input, int index) {
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    /**
     * Every listed purpose must be '1'; only then does the vendor flag decide. An empty list
     * reduces to the vendor flag alone.
     */
    private boolean hasConsentFor(List<Integer> indices, String purposeConsent, boolean vendorConsent) {
        for (int index : indices) {
            if (!hasAttribute(purposeConsent, index)) {
                return false;
            }
        }
        return vendorConsent;
    }

    /**
     * Returns true as soon as one listed purpose passes, either by legitimate interest together
     * with vendorLI or by consent together with vendorConsent; an empty list gives false. For
     * example, purposeConsent "0100000000" with vendorConsent true passes at purpose 2.
     */
    private boolean hasConsentOrLegitimateInterestFor(List<Integer> indices, String purposeConsent,
                                                      String purposeLI, boolean vendorConsent, boolean vendorLI) {
        for (int index : indices) {
            if ((hasAttribute(purposeLI, index) && vendorLI)
                    || (hasAttribute(purposeConsent, index) && vendorConsent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires purpose 1 consent together with the '1' at position 755 of the vendor consent
     * string, plus at least one of purposes 2, 7, 9 and 10 through consent or legitimate interest.
     * With nothing stored every string is empty, so the result is false.
     */
    boolean canShowAds(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String purposeConsent = preferences.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = preferences.getString("IABTCF_VendorConsents", "");
        String vendorLI = preferences.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = preferences.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean googleId = hasAttribute(vendorConsent, 755);
        boolean googleLI = hasAttribute(vendorLI, 755);

        return hasConsentFor(Collections.singletonList(1), purposeConsent, googleId)
                && hasConsentOrLegitimateInterestFor(Arrays.asList(2, 7, 9, 10), purposeConsent, purposeLI, googleId, googleLI);
    }

    /**
     * Same check as canShowAds, except that purposes 1, 3 and 4 must all be consented; the
     * preferences are read again here.
     */
    public boolean canShowPersonalizedAds(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String purposeConsent = preferences.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = preferences.getString("IABTCF_VendorConsents", "");
        String vendorLI = preferences.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = preferences.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean googleId = hasAttribute(vendorConsent, 755);
        boolean googleLI = hasAttribute(vendorLI, 755);

        return hasConsentFor(Arrays.asList(1, 3, 4), purposeConsent, googleId)
                && hasConsentOrLegitimateInterestFor(Arrays.asList(2, 7, 9, 10), purposeConsent, purposeLI, googleId, googleLI);
    }

    public void consentForm() {
        // Shown before the asynchronous request; both completion paths below dismiss it before
        // moving on.
        showProgressDialog();

        // Tells the SDK that the user is not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Fetched on every run, so a rerun after reset uses the current instance, which the Yes
        // button later reads through the field.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A load or show failure is only logged; the flow still continues
                                // to handleConsentResult, which decides from the SDK state.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w(DIALOG_TAG, String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                dismissProgressDialog();

                                // Consent has been gathered.
                                handleConsentResult(this, consentInformation);
                            });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w(DIALOG_TAG, String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));

                    // When the update fails, the consent state is not checked at all and the user
                    // goes straight to the main screen.
                    dismissProgressDialog();

                    startMain();
                });

    }

    /**
     * A missing gdprApplies value defaults to 0, so this reports false until a 1 has been stored.
     */
    public boolean isGDPR(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("IABTCF_gdprApplies", 0) == 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set, because this activity only sends the user on; the region check picks
        // the consent path or the agreement path.
        boolean isEEA = LocaleHelper.isEEAcountry(this);
        if (isEEA) {
            consentForm();
        } else {
            startBirthdays();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super so the dialog window does not outlive the activity. Not through
        // dismissProgressDialog: isDestroyed() is already true here.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through LocaleHelper.onAttach first, so resources loaded later,
        // such as dialog strings, come from the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showDialog() {
        UserAgreeDialogFragment newFragment = new UserAgreeDialogFragment();
        // The fragment reports back through onDialogClick.
        newFragment.show(getSupportFragmentManager(), "user agreement");
    }

    private boolean isDialogShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset flag counts as not yet agreed.
        return prefs.getBoolean(Constants.user_agree_show, false);
    }

    public void startMain() {
        Intent intent = new Intent(this, BirthdayActivity.class);
        startActivity(intent);
        // Finishing removes this launcher from the back stack, so pressing back in
        // BirthdayActivity does not return here.
        finish();
    }

    public void startBirthdays() {
        if (isDialogShown()) {
            startMain();

        } else {

            // The first-launch time is read from the separate apprater file, opened with mode 0
            // (MODE_PRIVATE).
            SharedPreferences rateApp = getSharedPreferences("apprater", 0);
            final Long curTime = System.currentTimeMillis();
            final Long firstTime;
            // When no first-launch time is stored, the default is now, so the check below fails
            // and the dialog is shown. For example, with a first launch 8 days ago the gap is
            // about 691,200,000 ms, which is at least 604,800,000, so both flags are written and
            // the dialog never appears again.
            firstTime = rateApp.getLong(Constants.first_launch, curTime);
            // Agreement is assumed after one week since first launch
            if (curTime >= firstTime + 604800000L) {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean(Constants.user_agree, true)
                        .putBoolean(Constants.user_agree_show, true)
                        .apply();
                startMain();
            } else {
                showDialog();
            }
        }
    }
}
