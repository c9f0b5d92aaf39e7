/*
 * Hosts a banner ad sized to the screen height and decides from billing results whether to load
 * it. onCreateView inflates the layout and sizes the AdView. It attaches a GoogleAdListener that
 * keeps the view hidden until an ad loads, then creates an IAPHelper for the premium product. Ads
 * are requested when product details are empty, when purchase history is null or empty, or when it
 * holds a non-premium product. A premium purchase only sets the static mIsPremium flag. Resume,
 * pause and destroy are forwarded to the AdView, and destroy also ends the helper connection.
 */
package my.cylavik.billing.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import my.cylavik.R;

public class AdShowFragment extends Fragment implements IAPHelper.IAPHelperListener {
    private static final String TAG = null;
    private AdView adView;
    IAPHelper iapHelper;
    HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
    public static boolean mIsPremium;
    // Product IDs
    static final String SKU_PREMIUM = "adsfree312gtr573dft";

    // Activity Result Request Code
    static final int RC_REQUEST = 10001;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View layoutView = inflater.inflate(R.layout.adshowfragment, container, false);

        adView = (AdView) layoutView.findViewById(R.id.adView);
        // The height is already in pixels despite the method name. For example, a 640dp-tall
        // screen gives 50dp, which is 100px at density 2.0, truncated to int.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getAdViewHeightInDP(layoutView.getContext()));
        adView.setLayoutParams(layoutParams);
        adView.setAdListener(new GoogleAdListener(layoutView.getContext(), adView));

        List<String> arraySkuList = Arrays.asList(new String[]{SKU_PREMIUM});
        iapHelper = new IAPHelper(getActivity(), this, arraySkuList);

        return layoutView;
    }


    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        if (iapHelper != null) {
            iapHelper.endConnection();
        }
        adView.destroy();
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {

    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap) {

        this.skuDetailsHashMap = skuDetailsHashMap;
        // Non-empty details load nothing here; the ad decision is then left to the
        // purchase-history callback.
        if (this.skuDetailsHashMap.isEmpty())
            showAds();
    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchaseList) {
        if (purchaseList != null) {
            // An empty history means nothing was bought, so an ad is loaded.
            if (purchaseList.size() == 0)
                showAds();
            else
                for (Purchase purchases : purchaseList) {
                    String sku = purchases.getSku();
                    switch (sku) {
                        case SKU_PREMIUM:
                            // The premium branch loads no ad and only records the flag.
                            mIsPremium = purchases != null;
                            Log.d(TAG, "Hide Ads.");
                            break;
                        // Each non-premium purchase calls showAds. A history holding both the
                        // premium item and another product therefore still loads an ad.
                        default:
                            //Here purchase list is not empty but the bought item is a different product
                            showAds();
                            Log.d(TAG, "Show Ads.");
                            break;
                    }
                }


        } else {
            showAds();
        }
    }

    //load ads
    public void showAds() {
        Bundle extras = new Bundle();
        // AdMob network extras cap ad content at the "PG" rating, and the request is also tagged
        // for child-directed treatment.
        extras.putString("max_ad_content_rating", "PG");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .tagForChildDirectedTreatment(true)
                .build();
        // The view becomes visible only once GoogleAdListener receives onAdLoaded.
        adView.loadAd(adRequest);
    }

    @Override
    public void onPurchaseClose() {

    }

    void complain(String message) {
        Log.e(TAG, "**** FFF Error: " + message);

        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        // With a null listener, OK only dismisses the dialog, and the fragment stays in place.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Returns false when there is no active network, or when the active one is neither connected
     * nor connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static float getAdViewHeightInDP(Context context) {

        int heightInDP = getScreenHeightInDP(context);

        // Banner height is 32dp below 400dp of screen height, 50dp from 400 to 720, and 90dp above
        // 720, then converted to pixels. For example, 800dp at density 3.0 gives 90dp, which is
        // 270px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, heightInDP < 400 ? 32 : heightInDP <= 720 ? 50 : 90,
                context.getResources().getDisplayMetrics());
    }

    public static int getScreenHeightInDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        int screenHeightPixels = dm.heightPixels;
        // Pixel height divided by density, rounded. For example, 1920px / 3.0 = 640dp.
        return Math.round(screenHeightPixels / density);
    }
}
