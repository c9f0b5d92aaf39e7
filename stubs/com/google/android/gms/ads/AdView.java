/*
 * Stand-in for Google Mobile Ads' banner view AdView (play-services-ads), which fetches ads from
 * Google's servers. This one is a plain box with the word "Ad" in it: loadAd reports a loaded ad
 * to the AdListener on the main thread (held back while the view is paused, until resume).
 * Usable from a layout XML (constructor with AttributeSet).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final String TAG = "AdView";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean paused;
    private boolean loadedUnreported;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(Color.rgb(0x40, 0x40, 0x40));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "ad request, child-directed=" + request.childDirected + ", extras=" + request.networkExtras);
        mainHandler.post(() -> {
            loadedUnreported = true;
            reportLoaded();
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        reportLoaded();
    }

    /** Drops a pending load report and the listener; the view is not used after this. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    private void reportLoaded() {
        if (paused || !loadedUnreported) return;
        loadedUnreported = false;
        if (adListener != null) adListener.onAdLoaded();
    }
}
