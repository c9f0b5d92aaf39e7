/*
 * Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump), which
 * asks Google's servers whether a consent form is needed. Here no form is ever needed: an update
 * always succeeds (reported on the main thread) and from then on ads may be requested. The state
 * is kept in the app's private preferences, as the real one keeps it on the phone; reset clears it.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String PREFS = "ump_stand_in";
    private static final String KEY_UPDATED = "consent_info_updated";
    private final SharedPreferences prefs;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        prefs.edit().putBoolean(KEY_UPDATED, true).apply();
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return prefs.getBoolean(KEY_UPDATED, false);
    }

    public void reset() {
        prefs.edit().remove(KEY_UPDATED).apply();
    }
}
