/*
 * Binds a mediated AdMob native ad to the views held by a NativeAdViewBinder. render builds an
 * AdMob native ad view that points at the binder's subviews, places a new AdMob media view inside
 * the binder's media view, runs the view corrector, binds the ad and then runs a post-bind
 * corrector. clean reverses this: it cleans the corrected root view and unwraps the media view.
 * The corrector and wrapper instances belong to the renderer and are shared by render and clean.
 */
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.view.View
import com.google.android.gms.ads.e.b as AdMobMediaView
import com.google.android.gms.ads.e.c as AdMobNativeAd
import com.google.android.gms.ads.e.e as AdMobNativeAdView
import com.yandex.mobile.ads.mediation.base.AdMobMediationDataParser
import com.yandex.mobile.ads.mediation.nativeads.AdMobPostBindViewCorrector
import com.yandex.mobile.ads.mediation.nativeads.AdMobViewCorrector
import com.yandex.mobile.ads.mediation.nativeads.wrapper.AdMobMediaViewWrapper

class AdMobAdRenderer(
    private val nativeAd: AdMobNativeAd,
    private val mediationDataParser: AdMobMediationDataParser,
) {
    private val adMobViewCorrector = AdMobViewCorrector()
    private val adMobPostBindViewCorrector = AdMobPostBindViewCorrector()
    private val mediaViewWrapper = AdMobMediaViewWrapper()

    /**
     * The new view is created from the root view's context. Each asset setter gets the binder's
     * view as it is, so it may get null.
     */
    private fun createNativeAdView(
        binder: NativeAdViewBinder,
    ) = AdMobNativeAdView(binder.nativeAdView.context).apply {
        setBodyView(binder.bodyView)
        setCallToActionView(binder.callToActionView)
        setHeadlineView(binder.titleView)
        setIconView(binder.iconView)
        setPriceView(binder.priceView)
        setStarRatingView(binder.ratingView)
        setDomainView(binder.domainView)
    }

    // The domain is shown as the store when the ad carries one, otherwise as the advertiser.
    private fun AdMobNativeAdView.setDomainView(view: View?) {
        if (nativeAd.j() != null) {
            setStoreView(view)
        } else {
            setAdvertiserView(view)
        }
    }

    private fun unwrapAdMobMediaViewFromYandexMediaView(binder: NativeAdViewBinder) {
        binder.mediaView?.let { yandexMediaView ->
            mediaViewWrapper.unwrapAdMobMediaView(yandexMediaView)
        }
    }

    private fun wrapAdMobMediaViewWithYandexMediaView(
        context: Context,
        binder: NativeAdViewBinder,
        adMobNativeAdView: AdMobNativeAdView,
    ) {
        // If the binder has no media view, nothing is wrapped and no media view is set on the
        // AdMob view.
        binder.mediaView?.let { yandexMediaView ->
            val adMobMediaView = AdMobMediaView(context)
            // The same wrapper instance is used later by clean to unwrap, so render and clean
            // should go through one renderer.
            mediaViewWrapper.wrapAdMobMediaView(nativeAd, adMobMediaView, yandexMediaView)
            adMobNativeAdView.setMediaView(adMobMediaView)
        }
    }

    /**
     * Undoes render in the reverse order: the corrector is cleaned first, then the media view is
     * unwrapped.
     */
    fun clean(viewBinder: NativeAdViewBinder) {
        adMobViewCorrector.cleanAdView(viewBinder.nativeAdView)
        unwrapAdMobMediaViewFromYandexMediaView(viewBinder)
    }

    fun render(viewBinder: NativeAdViewBinder) {
        val nativeAdView: View = viewBinder.nativeAdView
        val context = nativeAdView.context
        val adMobNativeAdView = createNativeAdView(viewBinder)
        wrapAdMobMediaViewWithYandexMediaView(context, viewBinder, adMobNativeAdView)
        // The media view is already set when correction runs, and correction comes before
        // setNativeAd. A second, post-bind correction runs once the ad is attached.
        adMobViewCorrector.correctAdView(
            nativeAdView, adMobNativeAdView, mediationDataParser
        )
        adMobNativeAdView.setNativeAd(nativeAd)
        adMobPostBindViewCorrector.correctAdView(adMobNativeAdView)
    }
}
