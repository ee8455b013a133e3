package com.galsatix.mahjong3.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Banner listener that passes a successful load on to the delegate; failures are only logged.
 */
public class AdsHelper extends AdListener
{
    private static String TAG = "mahjong.AdsHelper";
    /**
     * Holds the most recently built AdsHelper; each constructor call replaces it.
     */
    private static AdsHelper instance;

    AdsHelperDelegate adsHelperDelegate = null;

    public AdsHelper() {
        instance = this;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        // Only the error code is logged, and no retry is made here.
        Log.e(TAG, "onFailedToReceiveAd: " + loadAdError.getCode());
    }

    /*
     * Callback method that is invoked when an ad opens an overlay that covers the screen.
     *
     * */
    @Override
    public void onAdOpened()
    {
        super.onAdOpened();
        Log.d(TAG, "onAdOpened");
    }

    /*
     * Callback method that is invoked when an ad is loaded and ready to be displayed.
     *
     * */
    @Override
    public void onAdLoaded()
    {
        super.onAdLoaded();
        Log.d(TAG, "onReceiveAd");
        // The delegate is optional, and a null one means no one is notified.
        if (adsHelperDelegate!=null)
            adsHelperDelegate.adLoaded();
    }

    public void setAdsHelperDelegate(AdsHelperDelegate adsHelperDelegate)
    {
        this.adsHelperDelegate = adsHelperDelegate;
    }

}
