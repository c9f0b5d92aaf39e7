/*
 * Passes the open-links-in-app flag straight through to the given rewarded ad.
 */
package com.yandex.mobile.ads.rewarded

class YandexAdMobOpenLinksInAppConfigurator {

    fun configureOpenLinksInApp(rewardedAd: RewardedAd, shouldOpenLinksInApp: Boolean) {
        rewardedAd.setShouldOpenLinksInApp(shouldOpenLinksInApp)
    }
}
