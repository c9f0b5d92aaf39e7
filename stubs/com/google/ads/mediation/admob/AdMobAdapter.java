/*
 * Stand-in for the AdMob mediation adapter of Google Mobile Ads (play-services-ads). The app names
 * it only as the key of the network extras in an AdRequest (AdRequest.Builder.addNetworkExtrasBundle).
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
