/*
 * Hooks a helper exposes: input-view start and finish, load results, view release, and issuing an
 * ad request for a holder.
 */
package com.galsatix.mahjong3.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface AdsInterface {
    AdsType getAdsType();
    void onStartInputView(Context context);
    void onFinishInputView(Context context);
    boolean onAdFailedToLoad(AdsHolderInterface adsHolder);
    void onAdsLoaded(Context context);
    void freeView();
    void callRequest(AdsHolderInterface adsHolder, AdRequest adRequest);
}
