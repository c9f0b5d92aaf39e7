/*
 * Shows a myTarget native ad by registering the binder's root view with the ad. When the binder
 * has a media view, a myTarget media view is placed inside it first. clean unregisters the root
 * view and then unwraps the media view.
 */
package com.yandex.mobile.ads.nativeads

import android.view.View
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.factories.NativeViewsFactory
import com.my.target.nativeads.views.MediaAdView
import com.yandex.mobile.ads.mediation.nativeads.MyTargetMediaViewWrapper

class MyTargetNativeAdRenderer(private val nativeAd: NativeAd) {
    private val myTargetMediaViewWrapper = MyTargetMediaViewWrapper()

    private fun unwrapMyTargetMediaAdViewWithYandexMediaView(binder: NativeAdViewBinder) {
        binder.mediaView?.let { mediaView ->
            myTargetMediaViewWrapper.unwrapMyTargetView(mediaView)
        }
    }

    private fun wrapMyTargetMediaAdViewWithYandexMediaView(
        binder: NativeAdViewBinder,
        view: View,
    ) {
        binder.mediaView?.let { mediaView ->
            val mediaAdView: MediaAdView = NativeViewsFactory.getMediaAdView(view.context)
            myTargetMediaViewWrapper.wrapMyTargetMediaView(mediaAdView, mediaView)
        }
    }

    fun clean(viewBinder: NativeAdViewBinder) {
        // The view is unregistered before unwrapping, which is the reverse of render's order.
        nativeAd.unregisterView()
        unwrapMyTargetMediaAdViewWithYandexMediaView(viewBinder)
    }

    fun render(viewBinder: NativeAdViewBinder) {
        val view = viewBinder.nativeAdView
        wrapMyTargetMediaAdViewWithYandexMediaView(viewBinder, view)
        nativeAd.registerView(view)
    }
}
