/*
 * Contract for the object hosting the banner: active state, context, UI-thread posting, view
 * rebuilds and load results.
 */
package com.galsatix.mahjong3.ads;

import android.content.Context;
import android.view.View;

public interface AdsHolderInterface {
    void ReCreateAdView(View adContainer);
    boolean isActive();
    Context getContext();
    void runOnUIThread(Runnable runnable);
    void onAdsLoaded(View adView);
    void onAdFailedToLoad(View adView, boolean isError);
}
