/*
 * Provides the default ad-helper behaviour and the state all helpers share. Static fields cache
 * two preference-backed settings, the chosen ads type and a banner visibility flag, so every
 * instance sees the same values. The view and request hooks here do nothing and are meant for
 * subclasses to override. The shared adListener passes a successful load first to this helper's
 * onAdsLoaded and then to the holder, and passes a failure to the holder only. createAdsHelper
 * reads the stored type number and builds the matching helper.
 */
package com.galsatix.mahjong3.ads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.galsatix.mahjong3.Mahjong3;

public class AdsHelperBase implements AdsInterface {
    private static final String prefIsAds6 = "prefIsAds6";
    private static final String prefCurrentAdsType = "prefCurrentAdsType";
    /**
     * Cache for IsBannerAds6. It is null until read from preferences or set, and it stays null
     * when nothing is stored.
     */
    private static Boolean isAds6 = null;
    private static AdsType currentAdsType = null;
    /**
     * Static, so one visibility setting is shared by every helper. Subclasses read it when they
     * build a view.
     */
    protected static Boolean IsVisible = true;
    protected AdsHolderInterface adsHolder;
    private Boolean IsAdsLoaded = null;

    public static AdsType getCurrentAdsType() {
        return currentAdsType;
    }

    /**
     * The stored string is read only while the cache is null. '1' gives true, any other non-empty
     * text gives false, and an absent preference returns null.
     */
    public static Boolean IsBannerAds6(Context context) {
        if(isAds6 == null) {
            String value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(prefIsAds6, "");
            if(!value.isEmpty()) {
                isAds6 = value.equals("1");
            }
        }
        Log.i(Mahjong3.TAG, "IsBannerAds6: " + isAds6);
        return isAds6;
    }

    public static void setIsBannerAds6(boolean isBannerAds6, Context context) {
        Log.i(Mahjong3.TAG, "setIsBannerAds6: " + isBannerAds6);
        isAds6 = isBannerAds6;
        // Persisted as the string '1' or '0' to match what IsBannerAds6 parses.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(prefIsAds6, isAds6 ? "1" : "0").apply();
    }

    @Override
    public AdsType getAdsType() {
        return AdsType.Support6;
    }

    @Override
    public void onStartInputView(Context context) {
        // Only the first call sets the flag; later calls leave it true.
        if(IsAdsLoaded == null) {
            IsAdsLoaded = true;
        }
    }

    @Override
    public void onFinishInputView(Context context) {
    }

    @Override
    public boolean onAdFailedToLoad(AdsHolderInterface adsHolder) {
        return false;
    }

    @Override
    public void onAdsLoaded(Context context) {
    }

    @Override
    public void callRequest(AdsHolderInterface adsHolder, AdRequest adRequest) {
    }

    public View createAdsView(AdsHolderInterface adsHolder) {
        this.adsHolder = adsHolder;
        return null;
    }

    public View getAdsView() {
        return null;
    }

    public View ReCreateAdView(AdsHolderInterface adsHolder) {
        this.adsHolder = adsHolder;
        return createAdsView(adsHolder);
    }

    @Override
    public void freeView() {
    }

    public void changeBannerAdVisibility(boolean isVisible) {
        IsVisible = isVisible;
    }

    /**
     * Static counterpart of changeBannerAdVisibility that records the flag without an instance or
     * a view.
     */
    public static void memoryBannerAdVisibility(boolean isVisible) {
        IsVisible = isVisible;
    }

    protected AdListener adListener = new AdListener(){
        @Override
        public void onAdLoaded(){
            super.onAdLoaded();
            // Results that arrive after the holder is gone or inactive are dropped.
            if(adsHolder == null || !adsHolder.isActive()) {
                return;
            }
            Log.i("main", "AdListener onAdLoaded");
            // The helper's own onAdsLoaded runs before the holder is told, so subclass bookkeeping
            // is done first.
            onAdsLoaded(adsHolder.getContext());
            adsHolder.onAdsLoaded(getAdsView());
        }
        @Override
        public void onAdFailedToLoad(LoadAdError e) {
            super.onAdFailedToLoad(e);
            Log.i("main", "AdListener onAdFailedToLoad: " + e.getMessage() + ", " + adsHolder);
            if(adsHolder == null || !adsHolder.isActive() ) {
                Log.i("main", "onAdFailedToLoad out");
                return;
            }
            // isError is false only for error code 1000; every other code is reported as an error.
            adsHolder.onAdFailedToLoad(getAdsView(), e.getCode() != 1000);
        }
    };

    /**
     * A stored value of zero or below, including the -1 default, yields an Ads6Helper and leaves
     * currentAdsType unchanged. Larger values are parsed and kept in currentAdsType.
     */
    public static AdsHelperBase createAdsHelper(Context context, AdsHelperBase ahb) {
        int adsTypeInt = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(prefCurrentAdsType, -1);
        Log.i("main", "adsTypeInt=" + adsTypeInt);
        if(adsTypeInt <= 0) {
            return new Ads6Helper();
        }
        AdsType adsType = AdsType.parse(adsTypeInt);
        currentAdsType = adsType;
        if(currentAdsType == null) {
            return new Ads6Helper();
        }
        return AdsType.create(currentAdsType);
    }
}
