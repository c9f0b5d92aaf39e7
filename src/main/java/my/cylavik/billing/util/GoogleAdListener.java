/*
 * Keeps a banner out of the layout until an ad arrives. The constructor sets the AdView to GONE,
 * and onAdLoaded makes it VISIBLE, so an unloaded ad takes no space.
 */
package my.cylavik.billing.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class GoogleAdListener extends AdListener {

    private Context _context;
    private AdView _adView;

    public GoogleAdListener(Context context, AdView adView) {
        this._context = context;
        this._adView = adView;
        _adView.setVisibility(View.GONE);
    }




    @Override
    public void onAdLoaded() {

        _adView.setVisibility(View.VISIBLE);
    }
}
