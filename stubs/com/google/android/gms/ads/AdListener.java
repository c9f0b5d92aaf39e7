/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads): the callback an AdView reports
 * to. Only onAdLoaded, the one the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
