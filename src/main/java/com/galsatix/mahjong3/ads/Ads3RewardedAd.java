/*
 * Keeps one rewarded video ad preloaded and hands it to the activity. callRequest resets the unit
 * index and calls callRequestNew, which starts a load only when no ad is held, none is loading and
 * none is marked loaded. On failure, loadCallback first retries on the next units in the list and
 * then retries after a delay measured from the last load start. contentCallback drops the held ad
 * once it is shown or fails to show, and requests the next one. SessionStart marks a load in
 * flight and is shared by the request path and the callbacks.
 */
package com.galsatix.mahjong3.ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.galsatix.mahjong3.Mahjong3;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads3RewardedAd
{
    /**
     * Minimum gap in milliseconds between the start of a load and a retry once the quick unit
     * retries are used up.
     */
    public static int CALL_TIMEOUT = 60000;
    public static boolean watchingAdInProgress = false;
    private static final String TAG = Mahjong3.TAG+"_rv3";
    private static final String AD_ID_RV_DEBUG = "ca-app-pub-3940256099942544/5224354917"; //for testing

    private final String RewardedVideoS1 = "YOUR_REWARDED_AD_UNIT_ID_1"; //Video
    private final String RewardedVideoS2 = "YOUR_REWARDED_AD_UNIT_ID_2"; //Video
    private final String RewardedVideoS3 = "YOUR_REWARDED_AD_UNIT_ID_3"; //Video

    private final String RewardedVideoSingle = "YOUR_REWARDED_AD_UNIT_ID_SINGLE"; //Video
    /**
     * The same unit three times, so indexes 0 to 2 stay valid when the single-unit flag is on.
     */
    private final List<String> CurrentList1 = Arrays.asList(
        RewardedVideoSingle,
        RewardedVideoSingle,
        RewardedVideoSingle

    );

    /**
     * Ordered S3, S2, S1: index 0 picks S3, and the log in callRequestNew prints S(3 - index), for
     * example S2 at index 1.
     */
    private final List<String> CurrentList3 = Arrays.asList(
        RewardedVideoS3,
        RewardedVideoS2,
        RewardedVideoS1
    );


    private String adsId;
    private boolean SessionStart;
    /**
     * Index of the unit to try; it runs from 0 to 2 with multipleRequests and otherwise stays 0.
     */
    private int CurrentRating6Local = 0;
    private boolean multipleRequests;
    /**
     * Each call starts over at the first unit; with _multipleRequests false, a failed load never
     * moves to another unit and only the timed retry applies.
     */
    public void callRequest(boolean _multipleRequests)
    {
        Log.i(TAG, "callRequest:"+_multipleRequests);
        CurrentRating6Local = 0;
        multipleRequests = _multipleRequests;
        callRequestNew();
    }
    /**
     * Cancels a pending retry so that a newly scheduled one replaces it instead of running
     * alongside it.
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
    private Timer callAdsRequest;
    private long lastCall;
    List<String> getCurrentList()
    {
        // The flag is read on every request, so a change applies from the next load.
        if (Mahjong3.tagManager_getBoolean("ads_single_unit_rewarded", false))
            return CurrentList1;
        else
            return CurrentList3;
    }
    RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback()
    {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd)
        {
            Log.i(TAG, "onAdLoaded");
            // The source name is kept so paidEventListenerVideo can report it with each paid
            // event.
            Mahjong3.adSourceRewarded = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
            Mahjong3.getActivity().rewardedAd = rewardedAd;
            Mahjong3.getActivity().rewardedAd.setOnPaidEventListener(paidEventListenerVideo);
            Mahjong3.getActivity().videoLoaded = true;

            rewardedAd.setFullScreenContentCallback(contentCallback);
            // Clearing the in-flight mark lets a later callRequestNew pass that guard, though the
            // held ad still blocks it until shown.
            SessionStart = false;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError)
        {
            Log.i(TAG, "onAdFailedToLoad:"+loadAdError);
            Log.i(TAG, "onAdFailedToLoad, multipleRequests:"+multipleRequests);
            Mahjong3.adSourceRewarded = "";
            Mahjong3.getActivity().videoLoaded = false;
            // A failure arriving with no load marked in flight is not retried.
            if (!SessionStart)
            {
                Log.i(TAG, "onAdFailedToLoad skeep");
                return;
            }
            SessionStart = false;
            // Quick retries go from index 0 to 1 to 2 at once, so up to three units are tried back
            // to back; CurrentRating6Local then stays at 2, and later timed retries use the last
            // unit.
            if (CurrentRating6Local < 2 && multipleRequests)
            {
                CurrentRating6Local++;
                callRequestNew();
            }
            else
            {
                // Example: a failure 15000 ms after lastCall gives del 15000, below 60000, so a
                // timer retries after 45000 ms; a failure after 70000 ms retries at once.
                long del = System.currentTimeMillis() - lastCall;
                Log.i(TAG, "del=" + del);
                if (del > CALL_TIMEOUT) {
                    callRequestNew();
                } else {
                    stopTimer();
                    callAdsRequest = new Timer();
                    callAdsRequest.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread; callRequestNew posts the actual load
                            // to the UI thread.
                            callRequestNew();
                        }
                    }, CALL_TIMEOUT - del);
                }
            }
        }
    };

    public void callRequestNew()
    {
        // The guards run in this order: no activity, an ad already held, no AdRequest, a load in
        // flight, an ad marked loaded. Any one of them ends the call without loading.
        final Mahjong3 context = Mahjong3.getActivity();
        if (context == null)
        {
            Log.i(TAG, "skeep loadAds");
            return;
        }
        if (context.rewardedAd!=null)
            return;

        final List<String> currentList = getCurrentList();
        // The index is capped at the last entry, so a larger CurrentRating6Local cannot go out of
        // range.
        adsId = currentList.get(Math.min(CurrentRating6Local, currentList.size()-1));

        final AdRequest adRequest = context.getAdRequest();
        if (adRequest==null)
            return;

        if (SessionStart)
        {
            Log.w(TAG, "already loading!");
            return;
        }

        if (context.videoLoaded)
        {
            Log.w(TAG, "video already loaded!");
            return;
        }

        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Set before the load so the callbacks accept its result, and reset on
                    // exception so a failed start does not block later requests; lastCall feeds
                    // the delay in onAdFailedToLoad.
                    SessionStart = true;
                    RewardedAd.load(context, adsId, adRequest, loadCallback);
                    Log.i(TAG, "adRequest: S"+(3-CurrentRating6Local)+", " + adsId);
                    lastCall = System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    SessionStart = false;
                }
            }
        });
    }

    FullScreenContentCallback contentCallback = new FullScreenContentCallback()
    {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError)
        {
            watchingAdInProgress = false;
            // An ad that cannot be shown is dropped, as a shown one is, so the next can load.
            Mahjong3.getActivity().rewardedAd = null;
            Mahjong3.getActivity().videoLoaded = false;
            callRequestNew();
            super.onAdFailedToShowFullScreenContent(adError);
        }

        @Override
        public void onAdShowedFullScreenContent()
        {
            // Dropping the ad and the flag here, while the video still plays, lets callRequestNew
            // preload the next one at once.
            Mahjong3.getActivity().rewardedAd = null;
            Mahjong3.getActivity().videoLoaded = false;
            callRequestNew();
            // Stays true until the ad is dismissed or fails to show.
            watchingAdInProgress = true;
            super.onAdShowedFullScreenContent();
        }

        @Override
        public void onAdDismissedFullScreenContent()
        {
            watchingAdInProgress = false;
            super.onAdDismissedFullScreenContent();
        }
    };

    OnPaidEventListener paidEventListenerVideo = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Uses the source name from the last successful load; a later failed load resets it to
            // an empty string.
            Mahjong3.logPaidEvent(adValue, "video", Mahjong3.adSourceRewarded);
        }
    };
}
