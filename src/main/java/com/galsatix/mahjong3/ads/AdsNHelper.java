/*
 * Runs a banner AdView whose ad unit id is chosen from an ordered list by a stored index, and
 * moves that index according to load results. Each request takes the id at the index and queues
 * the ids at the next two positions plus a Yandex entry. While entries remain, each failure pops
 * the queue and retries, after a timer when the previous load started less than CALL_TIMEOUT ago.
 * Outside a search, a load on the first id lowers the index, a load after two fallbacks raises it,
 * and an emptied queue raises it by up to three. When stored search bounds exist, results halve
 * that range instead, and SessionStart makes only the first result of each load count.
 */
package com.galsatix.mahjong3.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.galsatix.mahjong3.Mahjong3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the id list, the preference key for the stored index and its starting value.
 */
public abstract class AdsNHelper extends AdsHelperBase {
    abstract int getStartCurrentRating();
    abstract String getPrefCurrentRating();
    abstract List<String> getCurrentList();
    /**
     * Milliseconds. The field is public and not final, so other code may change it.
     */
    public static int CALL_TIMEOUT = 2500;
    public static final boolean TRACE_ADS = true;

    private long startCall = 0;
    /**
     * Static, so the two-second throttle in callRequest applies across all instances.
     */
    static long lastCall = 0;
    /**
     * True while a load is in flight and its result has not been handled yet. The failure and
     * success handlers each clear it.
     */
    private boolean SessionStart = true;

    private Timer callAdsRequest = null;
    /**
     * Cancels any pending retry. A cancelled Timer cannot schedule again, so the field is reset
     * and each retry creates a new Timer.
     */
    private void stopTimer() {
        try {
            if (callAdsRequest != null) {
                callAdsRequest.cancel();
                callAdsRequest = null;
            }
        } catch (Exception e) {
            Log.i("main", "stopTimer failed", e);
        }
    }

    private NextBanner curBanner = NextBanner.AdMob;
    /**
     * Fallback queue. Each retry in callRequestNew consumes its head.
     */
    private List<NextBannerInfo> callBanners = new ArrayList<>();

    /**
     * Ad unit id that the next load uses.
     */
    private String adsId;

    public AdsNHelper() {
    }

    enum NextBanner {
        AdMob,
        Yandex
    }
    class NextBannerInfo {
        NextBanner type;
        String id;

        public NextBannerInfo(NextBanner type, String id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public String toString() {
            return "NextBannerInfo{" +
                    "type=" + type +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    @Override
    public void onStartInputView(Context context) {
        // A new input session starts with no fallback attempts counted. Stopping the timer drops
        // any retry left over from the previous session.
        CurrentRatingNLocal = 0;
        SessionStart = true;
        stopTimer();
        super.onStartInputView(context);
        getCurrentList();

        // Set from whether the default locale string starts with 'ru'.
        supportYandex = Locale.getDefault().toString().toLowerCase().startsWith("ru");
        supportFacebook = false;
        Log.w("main", "supportYandex=" + supportYandex + ", supportFacebook=" + supportFacebook);
    }


    @Override
    public void onFinishInputView(Context context) {
        super.onFinishInputView(context);
        // Cleared so that results arriving after the session ends are ignored by both result
        // handlers.
        SessionStart = false;
        stopTimer();
    }

    private boolean supportYandex = false;
    private final String YandexBanner = "YANDEX_BANNER_ID";
    private boolean supportFacebook = false;
    private NextBannerInfo getAdMobInfo(List<String> ads, int index) {
        return new NextBannerInfo(NextBanner.AdMob, ads.get(index));
    }

    /**
     * Index into the id list of the primary ad unit, persisted under getPrefCurrentRating().
     */
    private int CurrentRatingN = 0;
    /**
     * Number of AdMob fallbacks tried since the last initCallBanners. onAdsLoaded acts on the
     * values 0 and 2.
     */
    private int CurrentRatingNLocal = 0;
    /**
     * Rebuilds the index, the search bounds and the fallback queue from preferences. adsHolder
     * must be set first, because its context is read here.
     */
    private void initCallBanners() {
        List<String> ads = getCurrentList();
        int sz = ads.size();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(adsHolder.getContext());
        CurrentRatingN = sp.getInt(getPrefCurrentRating(), getStartCurrentRating());
        dihMin = sp.getInt(prefDihMin, -1);
        dihMax = sp.getInt(prefDihMax, -1);
        Log.i("main", "CurrentRatingN=" + CurrentRatingN + ", dih=[" + dihMin + ":" + dihMax + "]");

        // A negative stored index starts a search over the whole list. Example: 20 ids give index
        // 10 and bounds [0:20], which are then saved.
        if(CurrentRatingN < 0) {
            CurrentRatingN = sz / 2;
            Log.i("main", "set dih to now, CurrentRatingN=" + CurrentRatingN);
            dihMin = 0;
            dihMax = sz;
            updateDih(adsHolder.getContext());
        }
        CurrentRatingN = Math.max(0, CurrentRatingN);
        // Capping at size minus 3 keeps index+1 and index+2 inside the list for the two fallback
        // entries below. Example: with 20 ids the index is at most 17.
        CurrentRatingN = Math.min(sz - 3, CurrentRatingN);
        Log.i("main", "CurrentRatingN=" + CurrentRatingN + ", getPrefCurrentRating=" + getPrefCurrentRating());

        // && binds tighter than ||, so the search ends when the range is 4 or narrower or the list
        // has fewer than 10 ids. With no search running, -1 minus -1 is 0, so the -1 bounds are
        // simply saved again.
        if(dihMin >= 0 && dihMax > 0 && CurrentRatingN > sz - 3 || dihMax - dihMin <= 4 || sz < 10) {
            Log.i("main", "set dihNow to false");
            dihMin = -1;
            dihMax = -1;
            updateDih(adsHolder.getContext());
        }
        // While a search runs, supportYandex and supportFacebook are turned off.
        if(dihMin >= 0 && dihMax > 0) {
            supportYandex = false;
            supportFacebook = false;
        }

        CurrentRatingNLocal = 0;
        curBanner = NextBanner.AdMob;

        callBanners.clear();
        // Queue order: the next two ids by index, then the Yandex entry.
        callBanners.add(getAdMobInfo(ads, CurrentRatingN + 1));
        callBanners.add(getAdMobInfo(ads, CurrentRatingN + 2));
        callBanners.add(new NextBannerInfo(NextBanner.Yandex, YandexBanner));

        adsId = ads.get(CurrentRatingN);
        Log.e("main", "" + adsId);
        Iterator<NextBannerInfo> it = callBanners.iterator();
        while (it.hasNext()) {
            NextBannerInfo nbi = it.next();
            Log.e("main", "" + nbi);
        }
        curBanner = NextBanner.AdMob;
        adsId = ads.get(CurrentRatingN);
    }

    /**
     * The single banner view this helper owns. createAdsView creates it and freeView destroys it.
     */
    private AdView mAdView;

    @Override
    public void callRequest(final AdsHolderInterface adsHolder, final AdRequest adRequest) {
        // lastCall is updated even when a call is dropped, so calls keep being dropped while they
        // come less than 2000 ms apart. Example: calls at 0, 1500 and 3000 ms drop both the second
        // and the third, since 3000 - 1500 < 2000.
        if(lastCall == 0) {
            lastCall = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            long del = now - lastCall;
            lastCall = now;
            if(del < 2000) {
                Log.w("main", "AdsNHelper.callRequest return: del=" + del);
                return;
            }
            //not reload ads often
        }
        super.callRequest(adsHolder, adRequest);
        // Nothing further happens without a holder and its context, because initCallBanners reads
        // that context.
        if (adsHolder == null || adsHolder.getContext() == null) {
            return;
        }
        this.adsHolder = adsHolder;
        initCallBanners();
        View aView = getAdsView();
        Log.i("main", "aView=" + aView + ", curBanner=" + curBanner);
        // A missing view is rebuilt through the holder and then read again.
        if(aView == null) {
            adsHolder.ReCreateAdView(null);
        }
        aView = getAdsView();
        if (aView == null) {
            Log.e("main", "error!");
            return;
        }
        String adId = getAdUnitId();
        if (adId != null && !adId.isEmpty()) {
            // An AdView's ad unit id can be set only once, so a view that holds a different id is
            // rebuilt before the new id is set.
            if(!adsId.equals(adId)) {
                adsHolder.ReCreateAdView(getAdsView());
                aView = getAdsView();
                if (aView == null) {
                    return;
                }
                try {
                    setAdUnitId(adsId);
                } catch (Exception e) {
                    Log.e("main", "setAdUnitId afiled", e);
                    return;
                }
            }
        } else {
            // getAdUnitId gives an empty id when the view has none yet, so the id is set directly.
            setAdUnitId(adsId);
        }
        if(TRACE_ADS) Log.i("main", "adRequest1: " + CurrentRatingN + ", " + adsId);
        // Marks a load as in flight, and startCall feeds the retry delay in onAdFailedToLoad. If
        // loadAd throws, no load is left pending.
        SessionStart = true;
        try {
            loadAd(adRequest);
            startCall = System.currentTimeMillis();
        }catch (Exception e){
            Log.e("main", "loadAd failed", e);
            SessionStart = false;
        }
    }

    // bounds of the rating search range, -1 when no search is running
    private int dihMin = -1;
    private static final String prefDihMin = "prefDihMin";
    private int dihMax = -1;
    private static final String prefDihMax = "prefDihMax";
    /**
     * Saves the search bounds so a search continues across sessions. A null context skips the save
     * but keeps the field values.
     */
    private void updateDih(Context context) {
        if(context == null) {
            return;
        }
        Log.i("main", "dihNow to [" + dihMin + ":" + dihMax + "]");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(prefDihMin, dihMin)
                .putInt(prefDihMax, dihMax)
                .apply();
    }

    @Override
    public boolean onAdFailedToLoad(AdsHolderInterface adsHolder) {
        super.onAdFailedToLoad(adsHolder);
        Log.i("main", "onAdFailedToLoad, CurrentRatingNLocal=" + CurrentRatingNLocal + ", dih=[" + dihMin + ":" +
                dihMax + "],CurrentRatingN=" + CurrentRatingN);
        // Only the first result for a load is handled. Later or stray callbacks return false
        // without changing anything.
        if(!SessionStart) {
            Log.w("main", "onAdFailedToLoad skeep");
            return false;
        }
        SessionStart = false;
        if (adsHolder == null) {
            return false;
        }
        boolean dihNow = dihMin >= 0 && dihMax > 0;
        if (dihNow) {
            // During a search, a failure raises the lower bound to the current index and moves to
            // the midpoint above it. Example: bounds [0:20] and index 10 become bounds [10:20] and
            // index 15. Once the range is less than 2 wide, the search ends and the index steps up
            // by one.
            if (dihMax - dihMin < 2) {
                dihMax = -1;
                dihMin = -1;
                if (CurrentRatingN < getCurrentList().size() - 1) {
                    CurrentRatingN++;
                }
            } else {
                dihMin = CurrentRatingN;
                CurrentRatingN = dihMin + (dihMax - dihMin) / 2;
            }
            CurrentRatingN = Math.max(0, CurrentRatingN);
            CurrentRatingN = Math.min(getCurrentList().size() - 1, CurrentRatingN);

            updateDih(adsHolder.getContext());
            updateRating(adsHolder.getContext());
            // Every remaining queue entry is replaced by the new index's id, keeping the same
            // count, so the retries probe that id.
            String curAd = getCurrentList().get(CurrentRatingN);
            int sz = callBanners.size();
            callBanners.clear();
            for(int i = 0; i < sz; i++) {
                callBanners.add(new NextBannerInfo(NextBanner.AdMob, curAd));
            }
        }
        // Returns false while a retry is pending and true once the queue is empty.
        if (callBanners.size() > 0) {
            NextBannerInfo nbi = callBanners.get(0);
            // Only AdMob fallbacks are counted; the Yandex entry does not add to
            // CurrentRatingNLocal.
            if (NextBanner.AdMob == nbi.type) {
                CurrentRatingNLocal++;
            }

            long now = System.currentTimeMillis();
            long dif = now - startCall;
            // A retry on the same network comes no sooner than CALL_TIMEOUT after the load
            // started. Example: a failure after 800 ms waits 1700 ms. The timer thread posts
            // callRequestNew to the UI thread, where the queue and the view are changed.
            if (dif <= CALL_TIMEOUT && nbi.type == curBanner) {
                stopTimer();
                callAdsRequest = new Timer();
                callAdsRequest.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        adsHolder.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                callRequestNew(adsHolder);
                            }
                        });
                    }
                }, CALL_TIMEOUT - dif);
            } else {
                callRequestNew(adsHolder);
            }
            return false;
        } else {
            // With the queue exhausted and no search running, the index rises by one, or by up to
            // three for lists of 12 or more, and stays below size minus 3. Example: with 20 ids,
            // index 15 becomes 17 and index 10 becomes 13.
            if(!dihNow && CurrentRatingN < getCurrentList().size() - 3) {
                CurrentRatingN++;
                int sz = getCurrentList().size();
                if(sz >= 12) {
                    if(CurrentRatingN < sz - 3) {
                        CurrentRatingN++;
                        if(CurrentRatingN < sz - 3) {
                            CurrentRatingN++;
                        }
                    }
                }
                updateRating(adsHolder.getContext());
            }
            return true;
        }
    }

    @Override
    public void onAdsLoaded(Context context) {
        super.onAdsLoaded(context);
        // As on failure, only the first result of a load counts.
        if(!SessionStart) {
            return;
        }
        SessionStart = false;
        Log.i("main", "onAdsLoaded, dih=[" +  dihMin+ ":" + dihMax + "],CurrentRatingNLocal=" + CurrentRatingNLocal + ",CurrentRatingN=" + CurrentRatingN);
        int sz = getCurrentList().size();
        // Loads served while the Yandex entry is current change nothing.
        if(curBanner != NextBanner.AdMob) {
            return;
        }
        boolean dihNow = dihMin >= 0 && dihMax > 0;
        if(dihNow) {
            // During a search, a success lowers the upper bound to the current index and moves to
            // the midpoint below it. Example: bounds [10:20] and index 15 become bounds [10:15]
            // and index 12.
            if(dihMax - dihMin < 2) {
                dihMax = -1;
                dihMin = -1;
                updateDih(context);
            } else {
                int max = CurrentRatingN;
                CurrentRatingN = dihMin + (max - dihMin) / 2;
                dihMax = max;
                CurrentRatingN = Math.max(0, CurrentRatingN);
                CurrentRatingN = Math.min(getCurrentList().size() - 1, CurrentRatingN);
                updateDih(context);
                updateRating(context);
            }
        } else if(CurrentRatingNLocal == 0 && CurrentRatingN > 0) {
            CurrentRatingN--;
            if(sz >= 12) {
                if(CurrentRatingN > 0) {
                    CurrentRatingN--;
                }
            }
            updateRating(context);
        } else if(CurrentRatingNLocal == 2 && sz >= 12 && CurrentRatingN < sz - 3) {
            CurrentRatingN++;
            updateRating(context);
        }
    }

    /**
     * Persists the index under the subclass's key. A null context skips only the save, not the
     * log.
     */
    private void updateRating(Context context) {
        if(TRACE_ADS) Log.i("main", "Update new rating: " + CurrentRatingN);
        if(context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(getPrefCurrentRating(), CurrentRatingN)
                .apply();

    }

    /**
     * Pops the queue head, makes it the current network and id, and posts the load to the UI
     * thread. The entry is consumed even when createAdRequest returns null.
     */
    private void callRequestNew(final AdsHolderInterface adsHolder) {
        // An inactive holder stops the chain before the queue is touched.
        if(adsHolder != null && adsHolder.isActive()) {
            this.adsHolder = adsHolder;
        } else {
            if(TRACE_ADS) Log.i("main", "skeep loadAds");
            return;
        }
        if(callBanners.size() == 0) {
            return;
        }
        NextBannerInfo nbi = callBanners.get(0);
        curBanner = nbi.type;
        adsId = nbi.id;
        callBanners.remove(0);
        Log.i("main", "callRequestNew curBanner=" + nbi);
        final AdRequest adRequest = Mahjong3.createAdRequest();
        if(adRequest == null) {
            return;
        }
        adsHolder.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the holder may have become inactive before the posted task
                // runs.
                if(adsHolder == null || !adsHolder.isActive()) {
                    if(TRACE_ADS) Log.i("main", "skeep loadAds2");
                    return;
                }

                View aView = getAdsView();
                if (aView == null) {
                    adsHolder.ReCreateAdView(null);
                    aView = getAdsView();
                    if (aView == null) {
                        return;
                    }
                }
                String curId = getAdUnitId();
                if(curId != null && !curId.isEmpty()) {
                    // Because the id can be set only once, the view is rebuilt up to twice until
                    // it reports no id. If an id is still there, the load is abandoned.
                    if (!adsId.equals(curId)) {
                        Log.i("main", "ReCreateAdView1, adsId=" + adsId + ", curId=" + curId);
                        adsHolder.ReCreateAdView(getAdsView());
                        // The log expression also reassigns curId to the rebuilt view's id, and
                        // the next check reads that value.
                        Log.i("main", "ReCreateAdView2, adsId=" + adsId + ", curId=" + (curId = getAdUnitId()));
                        if (curId != null && !curId.isEmpty()) {
                            adsHolder.ReCreateAdView(getAdsView());
                            curId = getAdUnitId();
                        }
                        if (curId == null || curId.isEmpty()) {
                            try {
                                setAdUnitId(adsId);
                            } catch (Exception e) {
                                Log.e("main", "setAdUnitId afiled", e);
                                return;
                            }
                        } else {
                            Log.i("main", "return1");
                            return;
                        }
                    }
                } else {
                    Log.i("main", "setAdsEmpty, view=" + getAdsView());
                    setAdUnitId(adsId);
                }


                if (TRACE_ADS)
                    Log.i("main", "callRequestNew.adRequest: " + CurrentRatingN + ", local: " + CurrentRatingNLocal + ", " + adsId);
                SessionStart = true;
                try {
                    loadAd(adRequest);
                    startCall = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e("main", "loadAd failed", e);
                    SessionStart = false;
                }
            }
        });
    }

    OnPaidEventListener paidEventListenerBanner = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Attributes the paid event to the ad source of the adapter that served the banner.
            // With no view, or no loaded adapter on it, the source is left empty.
            AdView adView = mAdView;
            ResponseInfo responseInfo = adView != null ? adView.getResponseInfo() : null;
            AdapterResponseInfo loaded = responseInfo != null ? responseInfo.getLoadedAdapterResponseInfo() : null;
            Mahjong3.adSourceBanner = loaded != null ? loaded.getAdSourceName() : "";
            Mahjong3.logPaidEvent(adValue, "banner", Mahjong3.adSourceBanner);
        }
    };

    /**
     * Builds a fresh AdView with visibility, size and listeners but no ad unit id; callers set the
     * id before loading.
     */
    @Override
    public View createAdsView(AdsHolderInterface adsHolder) {
        this.adsHolder = adsHolder;
        if(TRACE_ADS) Log.i("main", "createAdsView: " + curBanner);
        if(adsHolder == null || adsHolder.getContext() == null) {
            return null;
        }
        // adsHolder is assigned above first because initCallBanners reads its context. This call
        // fills adsId when no request has chosen one yet.
        if(adsId == null || adsId.isEmpty()) {
            initCallBanners();
        }
        this.adsHolder = adsHolder;
        mAdView = new AdView(adsHolder.getContext());
        // A hidden view starts as INVISIBLE here, while changeBannerAdVisibility uses GONE.
        mAdView.setVisibility(IsVisible ? View.VISIBLE : View.INVISIBLE);
        if(Mahjong3.getActivity().isAdaptiveBanner()) {
            mAdView.setAdSize(Mahjong3.getActivity().getAdaptiveAdSize());
        } else {
            mAdView.setAdSize(AdSize.BANNER);
        }

        mAdView.setAdListener(adListener);
        mAdView.setOnPaidEventListener(paidEventListenerBanner);
        return mAdView;
    }

    @Override
    public void freeView() {
        if(mAdView != null) {
            if (TRACE_ADS) Log.i("main", "free mAdView");
            mAdView.destroy();
        }
        mAdView = null;
    }

    @Override
    public View ReCreateAdView(AdsHolderInterface adsHolder){
        if(TRACE_ADS) Log.i("main", "ReCreateAdView");
        freeView();
        return createAdsView(adsHolder);
    }

    public View getAdsView() {
        return mAdView;
    }

    /**
     * When there is no view the id reads as empty, so callers treat it like an unset id.
     */
    private String getAdUnitId(){
        return mAdView != null ? mAdView.getAdUnitId() : "";
    }

    private void setAdUnitId(String adsId){
        if(mAdView != null) {
            mAdView.setAdUnitId(adsId);
        }
    }

    /**
     * Throws if mAdView is null; both callers wrap this call in a try block.
     */
    private void loadAd(AdRequest adRequest) {
        mAdView.loadAd(adRequest);
    }

    @Override
    public void changeBannerAdVisibility(boolean isVisible) {
        View aView = getAdsView();
        if(aView != null) {
            aView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        IsVisible = isVisible;
    }
}
