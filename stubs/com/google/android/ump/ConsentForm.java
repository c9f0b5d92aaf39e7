/*
 * Stand-in for the User Messaging Platform's ConsentForm (com.google.android.ump): only the
 * listener that UserMessagingPlatform.loadAndShowConsentFormIfRequired reports to.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
