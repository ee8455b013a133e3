/*
 * Loads interstitial ads from a six-unit list, trying a window of three consecutive units that
 * starts at a stored rating. callRequest reads the rating from SharedPreferences, clamps it and
 * starts a load. On failure, interstitialAdLoadCallback moves to the next unit of the window,
 * either at once or after CALL_TIMEOUT has passed since the last start. A success on the first try
 * moves the stored rating one step toward index 0, and three failures move it one step toward 3,
 * so later sessions start nearer to where loading last worked. The loaded ad is stored on the
 * activity, and dismissing it starts the next load with the in-memory rating.
 */
package com.galsatix.mahjong3.ads;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.galsatix.mahjong3.Mahjong3;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads6Interstitial
{
    private static final String TAG = Mahjong3.TAG+"_inter";
    private static final String AD_ID_ITT_DEBUG = "ca-app-pub-3940256099942544/1033173712"; //for testing
    /**
     * Milliseconds that must pass between the start of one load attempt and the next retry.
     */
    public static int CALL_TIMEOUT = 4000;

    private final String Mahjong3IntS1 = "YOUR_INTERSTITIAL_AD_UNIT_ID_1";
    private final String Mahjong3IntS2 = "YOUR_INTERSTITIAL_AD_UNIT_ID_2";
    private final String Mahjong3IntS3 = "YOUR_INTERSTITIAL_AD_UNIT_ID_3";
    private final String Mahjong3IntS4 = "YOUR_INTERSTITIAL_AD_UNIT_ID_4";
    private final String Mahjong3IntS5 = "YOUR_INTERSTITIAL_AD_UNIT_ID_5";
    private final String Mahjong3IntS6 = "YOUR_INTERSTITIAL_AD_UNIT_ID_6";
    private final String Mahjong3IntSingle = "YOUR_INTERSTITIAL_AD_UNIT_ID_SINGLE"; //Single unit

    /**
     * Ordered S6 down to S1, so index 0 is S6 and higher indexes move toward S1.
     */
    private final List<String> CurrentList6 = Arrays.asList(
        Mahjong3IntS6,
        Mahjong3IntS5,
        Mahjong3IntS4,
        Mahjong3IntS3,
        Mahjong3IntS2,
        Mahjong3IntS1
    );

    /**
     * Six copies keep the same length as CurrentList6, so the same index arithmetic works with the
     * single-unit flag on.
     */
    private final List<String> CurrentList1 = Arrays.asList(
        Mahjong3IntSingle,
        Mahjong3IntSingle,
        Mahjong3IntSingle,
        Mahjong3IntSingle,
        Mahjong3IntSingle,
        Mahjong3IntSingle

    );
    List<String> getCurrentList()
    {
        if (Mahjong3.tagManager_getBoolean("ads_single_unit_interstitial", false))
            return CurrentList1;
        else
            return CurrentList6;
    }

    /**
     * A missing preference falls back to interstitial_ads6_initial_offset(), and a negative stored
     * value becomes 0.
     */
    public void callRequest(Mahjong3 context)
    {
        Mahjong3 instance = Mahjong3.getActivity();
        if (instance!=null)
        {
            List<String> currentList = getCurrentList();

            //read current rating
            CurrentRating6 = Math.max(0, PreferenceManager.getDefaultSharedPreferences(context).getInt(Ads6CurrentRating, instance.interstitial_ads6_initial_offset()));
            // Capping at size - 3 leaves room for the whole window; for example, a stored 5
            // becomes 3, and rating 3 plus CurrentRating6Local 2 reaches index 5, the last entry.
            CurrentRating6 = Math.min(currentList.size() - 3, CurrentRating6);
            CurrentRating6Local = 0;
            adsId = currentList.get(CurrentRating6);
            Log.i(TAG, "adRequest1: " + CurrentRating6 + ", " + adsId);
            // Marks the session so the callbacks act on its result; startCall is the reference
            // point for retry delays.
            SessionStart = true;
            startCall = System.currentTimeMillis();
            context.runOnUIThread(new Runnable()
            {
                @Override
                public void run() {
                    InterstitialAd.load(context, adsId, context.getAdRequest(), interstitialAdLoadCallback);
                }
            });

        }
    }

    public static final String Ads6CurrentRating = "Ads6InterstitialCurrentRating";
    /**
     * Starts at 3, but callRequest overwrites it from preferences before its first load.
     */
    private int CurrentRating6 = 3;
    /**
     * Offset within the window, from 0 to 2; reset to 0 by callRequest and after a dismissed ad.
     */
    private int CurrentRating6Local = 0;

    private boolean SessionStart;
    private String adsId;
    private long startCall;
    private Timer callAdsRequest;

    /**
     * Cancels any pending retry so that a new timer replaces it.
     */
    private void stopTimer()
    {
        try {
            if (callAdsRequest != null) {
                callAdsRequest.cancel();
                callAdsRequest = null;
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "stopTimer failed", e);
        }
    }

    private void callRequestNew()
    {
        final Mahjong3 context = Mahjong3.getActivity();
        if (context == null)
        {
            Log.i(TAG, "skeep loadAds");
            return;
        }

        List<String> currentList = getCurrentList();
        // Example: rating 2 tries indexes 2, 3 and 4, which are S4, S3 and S2; the min keeps the
        // sum inside the list.
        adsId = currentList.get(Math.min(CurrentRating6 + CurrentRating6Local, currentList.size()-1));

        final AdRequest adRequest = context.getAdRequest();
        if (adRequest==null)
            return;

        // Unlike callRequest, this path returns without loading when the activity gives no
        // AdRequest.
        SessionStart = true;
        startCall = System.currentTimeMillis();
        context.runOnUIThread(new Runnable()
        {
            @Override
            public void run() {
                InterstitialAd.load(context, adsId, adRequest, interstitialAdLoadCallback);
            }
        });
    }

    private AdsHelperDelegate adsHelperDelegate = null;
    public void setAdsHelperDelegate(AdsHelperDelegate adsHelperDelegate) {
        this.adsHelperDelegate = adsHelperDelegate;
    }

    public static boolean watchingAdInProgress = false;
    private InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback()
    {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd)
        {
            super.onAdLoaded(interstitialAd);
            Log.i(TAG, "onAdLoaded");
            // The delegate and the activity receive every loaded ad, before the session check, so
            // an ad loaded outside a session is still handed over.
            if (adsHelperDelegate!=null)
                adsHelperDelegate.adLoaded();
            Mahjong3 instance = Mahjong3.getActivity();
            if (instance!=null)
            {
                instance.interstitialLoaded = true;
                instance.interstitial = interstitialAd;
            }
            interstitialAd.setOnPaidEventListener(paidEventListenerInter);
            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            if (!SessionStart)
            {
                Log.i(TAG, "onAdsLoaded skeep");
                return;
            }
            SessionStart = false;

            Mahjong3.adSourceInterstitial = interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();

            // Only a success on the first unit of the window improves the rating. Example: rating
            // 2 loaded at once becomes 1 and is saved, so the next callRequest starts at S5;
            // rating 0 stays 0.
            if (CurrentRating6Local == 0) {
                if (CurrentRating6 > 0) {
                    CurrentRating6--;
                    Log.i(TAG, "Update new rating: " + CurrentRating6);
                    if (instance != null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance);
                        sharedPreferences.edit().putInt(Ads6CurrentRating, CurrentRating6).apply();
                    }
                }
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError)
        {
            super.onAdFailedToLoad(loadAdError);
            Log.i(TAG, "onAdFailedToLoad");
            if (!SessionStart)
            {
                Log.i(TAG, "onAdFailedToLoad skeep");
                return;
            }
            SessionStart = false;
            Mahjong3.adSourceInterstitial = "";
            // Example: if the second attempt fails 1500 ms after startCall, the third attempt runs
            // after 4000 - 1500 = 2500 ms; a failure after 5000 ms retries immediately.
            if (CurrentRating6Local < 2)
            {
                CurrentRating6Local++;
                long del = System.currentTimeMillis() - startCall;
                Log.i(TAG, "del="+del);
                if (del > CALL_TIMEOUT)
                {
                    callRequestNew();
                }
                else
                {
                    stopTimer();
                    callAdsRequest = new Timer();
                    callAdsRequest.schedule(new TimerTask(){@Override public void run(){callRequestNew();}}, CALL_TIMEOUT-del);
                }
            }
            else
            {
                final Mahjong3 instance = Mahjong3.getActivity();
                //offset corrective
                if (CurrentRating6 < 3)
                {
                    // Reached after all three units of the window failed. The rating moves one
                    // step toward S1, at most to 3, and no retry is scheduled here.
                    CurrentRating6++;
                    Log.i(TAG, "Update new rating: " + CurrentRating6);
                    if (instance != null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance);
                        sharedPreferences.edit().putInt(Ads6CurrentRating, CurrentRating6).apply();
                    }
                }
            }
        }
    };
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback()
    {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Failing to show only clears the watching flag; the activity fields keep their
            // values.
            watchingAdInProgress = false;
            super.onAdFailedToShowFullScreenContent(adError);
        }

        @Override
        public void onAdShowedFullScreenContent()
        {
            super.onAdShowedFullScreenContent();
            Mahjong3 instance = Mahjong3.getActivity();
            if (instance!=null)
            {
                // The watching flag is set only when an activity exists.
                instance.interstitialLoaded = false;
                watchingAdInProgress = true;
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            Mahjong3 instance = Mahjong3.getActivity();
            if (instance!=null)
            {
                instance.interstitialLoaded = false;
                // The next load starts at the first unit of the window with the in-memory rating,
                // without rereading preferences.
                CurrentRating6Local = 0;
                callRequestNew();
            }
            watchingAdInProgress = false;
            super.onAdDismissedFullScreenContent();
        }
    };

    OnPaidEventListener paidEventListenerInter = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Reports with the source name recorded when the last load inside a session succeeded.
            Mahjong3.logPaidEvent(adValue, "interstitial", Mahjong3.adSourceInterstitial);
        }
    };
}
