/*
 * Runs the Yandex Mobile Ads SDK for the game's banner, interstitial and rewarded ads.
 * initYandexSDK starts the SDK once, and its completion callback creates the banner and loads the
 * interstitial and rewarded ads for each unit id that is not empty. Each format keeps its state in
 * boolean flags that callers read. On a load failure it schedules a retry with a java.util.Timer,
 * which then moves the load onto the UI thread. Every loader calls initYandexSDK while the SDK is
 * not ready, so the show and readiness queries also start the SDK when needed.
 */
package com.galsatix.mahjong3.ads;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galsatix.mahjong3.Mahjong3;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class YandexHelper
{
	/**
	 * Log tag: the game's tag with a "_ya" suffix, so this helper's messages can be filtered
	 * apart.
	 */
	String TAG = Mahjong3.TAG + "_ya";

	/**
	 * Rewarded state: loaded is set by onAdLoaded, isLoading guards against a second request, and
	 * showInProgress runs from show() until onAdDismissed.
	 */
	public boolean videoLoaded = false;
	public boolean videoIsLoading = false;
	public boolean videoShowInProgress = false;

	private Timer rewardedRequestTimer = null;
	/**
	 * Base retry wait in ms after a failed rewarded load. The time already spent on the failed
	 * request is subtracted from it.
	 */
	private final long rewardedRequestDelay = 4000;
	/**
	 * Wall-clock start of the latest rewarded request; the retry delay is measured from it.
	 */
	private long rewardedLastMillis = 0;

	public boolean interstitialLoaded = false;
	public boolean interstitialIsLoading = false;
	public boolean interstitialShowInProgress = false;

	private Timer interstitialRequestTimer = null;
	private final long interstitialRequestDelay = 4000;
	private long interstitialLastMillis = 0;
	/**
	 * Time of the last shown interstitial (set in onAdShown). showInterstitial uses it to allow at
	 * most one interstitial per 60 seconds; 0 means none shown yet.
	 */
	private long interstitialLastShowMillis = 0;

	public boolean yandexSDKInit = false;
	public boolean yandexSDKInitInProgress = false;

	public boolean yandexBannerLoading = false;
	public boolean yandexBannerLoaded = false;
	/**
	 * Remembered across banner re-creation, so a new banner is attached only if the game last
	 * asked for it to be visible.
	 */
	private boolean yandexBannerVisible = true;            // banner visible by default

	private Timer bannerRequestTimer = null;
	private final long bannerRequestDelay = 4000;
	private long bannerLastMillis = 0;

	/**
	 * Longer side of the display. It is the denominator of yandexGetBannerAdHeightPercents, so the
	 * ratio is the same in either orientation.
	 */
	int screenHeight = 0;           // in pixels
	int yandexBannerHeight = 0;     // in pixels

	BannerAdView yandexAdView = null;
	InterstitialAd yandexInterstitial = null;
	RewardedAd yandexRewarded = null;

	public void initYandexSDK() {
		if (yandexSDKInit) return;
		Log.i(TAG, "initYandexSDK");
		Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;

		DisplayMetrics dm = Mahjong3.getDisplayMetrics(activity);
		// The screen size is taken before the privacy and enable checks, so the height ratio has a
		// denominator even when ads never start.
		screenHeight = Math.max(dm.heightPixels, dm.widthPixels);

		// While privacy consent is still needed the SDK is not initialised at all, and later
		// loader calls come back here and stop again.
		if (Mahjong3.javaPrivacyNeed()) return;

		if (!Mahjong3.yandexEnabled()) return;
		// Prevents a second MobileAds.initialize while the first has not completed; the flag
		// clears only in the completion callback.
		if (yandexSDKInitInProgress) return;
		yandexSDKInitInProgress = true;

		// Which formats to load is fixed from the unit ids at call time, and these are captured
		// for the callback.
		final Boolean yandexBannerNeed = !Mahjong3.yandexBannerId.isEmpty();
		final Boolean yandexInterstitialNeed = !Mahjong3.yandexInterstitialId.isEmpty();
		final Boolean yandexRewaredNeed = !Mahjong3.yandexRewardedId.isEmpty();

		MobileAds.initialize(activity, new InitializationListener() {
			@Override
			public void onInitializationCompleted() {
				Log.i(TAG, "onInitializationCompleted");
				yandexSDKInit = true;
				yandexSDKInitInProgress = false;
				// A format whose id was empty is never requested from here.
				if ( yandexBannerNeed ) yandexRecreateBanner();
				if ( yandexInterstitialNeed ) yandexLoadInterstitial();
				if ( yandexRewaredNeed ) yandexLoadRewarded();
			}
		});
	}

	// Support -------------------------------------------------------------------------------------

	public AdRequest getYaRequest()
	{
		// A plain request with no targeting. Every interstitial and rewarded load goes through
		// this method.
		AdRequest adRequest = new AdRequest.Builder().build();
		return adRequest;
	}

	// Baner Yandex ---------------------------------------------------------------------------------

	private void yandexDestroyBanner()
	{
		// Resets the loading and loaded flags so that the guard in yandexLoadBanner lets the next
		// request through. A zero height makes the height ratio fall back to its default estimate.
		Log.i(TAG, "yandexDestroyBanner()");

		if(yandexAdView != null){
			yandexAdView.destroy();
			yandexAdView = null;
		}
		yandexBannerLoading = false;
		yandexBannerLoaded = false;
		yandexBannerHeight = 0;
	}

	private void yandexRecreateBanner()
	{
		Log.i(TAG, "yandexRecreateBanner()");
		if( !Mahjong3.yandexEnabled() ) return;
		// Without the SDK this only starts init; the banner is then built by the init completion
		// callback, not by this call.
		if ( !yandexSDKInit ) {
			initYandexSDK();
			return;
		}

		final Boolean yandexBannerNeed = !Mahjong3.yandexBannerId.isEmpty();

		if ( !yandexBannerNeed ) return;
		Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;

		// The old view is destroyed first, so only one banner view exists and its load flags start
		// clear.
		yandexDestroyBanner();

	// Create new banner ad
		yandexAdView = new BannerAdView(activity);
		yandexAdView.setAdUnitId(Mahjong3.yandexBannerId);
		yandexAdView.setBackgroundColor(Color.BLACK);

		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// The sticky size is requested in dp: for example 1080 px at density 2.75 gives 392 dp.
		int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
		AdSize adSize = AdSize.stickySize(adWidth);
		yandexAdView.setAdSize(adSize);
		Log.i(TAG, "yandexRecreateBanner(), adWidth = " + Integer.toString(adWidth) +
				", adSize = " + Integer.toString(yandexAdView.getAdSize().getHeight()) + "x" + Integer.toString(yandexAdView.getAdSize().getWidth()));
		// A hidden banner is still created and loaded, only not attached;
		// yandexSetBannerVisibility attaches it later.
		if(yandexBannerVisible){
			yandexAddBannerToView();
		}
		yandexLoadBanner();
	}

	private void yandexAddBannerToView(){
		Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;
		if ( yandexAdView == null ) return;

		// Only an unparented view is added. Android refuses to add a child that already has a
		// parent, and this check also keeps repeated calls harmless.
		if ((ViewGroup)yandexAdView.getParent() == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// The banner sits over the game's content at the bottom centre, in a FrameLayout added
			// to the activity.
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			activity.addContentView(yandexAdView, params);
		}
	}

	/**
	 * Only detaches the view. It is not destroyed, so attaching it again shows the ad it already
	 * loaded.
	 */
	private void yandexRemoveBannerFromView(){
		Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;
		if ( yandexAdView == null ) return;
		ViewGroup yandexAdView_group = (ViewGroup)yandexAdView.getParent();
		if (yandexAdView_group != null) {
			yandexAdView_group.removeView(yandexAdView);
		}
	}

	private void yandexLoadBanner()
	{
		Log.i(TAG, "yandexLoadBanner()");

		// One banner request at a time; the flag clears in onAdLoaded, onAdFailedToLoad or
		// yandexDestroyBanner.
		if ( yandexBannerLoading ) return;
		yandexBannerLoading = true;

		// A pending retry is cancelled so that a manual load and a timer load do not both fire.
		if (bannerRequestTimer != null) {
			bannerRequestTimer.cancel();
			bannerRequestTimer = null;
		}
		bannerLastMillis = System.currentTimeMillis();

		yandexAdView.setBannerAdEventListener(new BannerAdEventListener() {
			@Override
			public void onAdLoaded() {
				Log.i(TAG, "yandexLoadBanner() -> onAdLoaded()");
				final Mahjong3 activity = Mahjong3.getActivity();

				yandexBannerLoading = false;
				yandexBannerLoaded = true;

				// Height in real pixels for the loaded size; it stays 0 if the view was already
				// destroyed.
				yandexBannerHeight = (yandexAdView != null) ? (yandexAdView.getAdSize().getHeightInPixels(activity)) : 0;
				Log.i(TAG, "yandexLoadBanner() -> onAdLoaded(), adHeight = " + Integer.toString(yandexBannerHeight));

				// The game is told about the loaded banner on its GL thread, not on the SDK's
				// callback thread.
				if ( activity != null ) activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						activity.adLoaded();
					}
				});
			}

			@Override
			public void onAdFailedToLoad(AdRequestError error) {
				Log.i(TAG, "yandexLoadBanner() -> onAdFailedToLoad(), error = " + error.getDescription());
				yandexBannerLoading = false;
				yandexBannerLoaded = false;
				// Error code 3 retries after 1000 ms; any other error uses bannerRequestDelay
				// (4000 ms).
				long next_error_timeout = (error.getCode() == 3)? 1000 : bannerRequestDelay;

				long millis_delta = System.currentTimeMillis() - bannerLastMillis;
				// The wait counts from the start of the failed request. If the request took 1500
				// ms, a 4000 ms timeout leaves 2500 ms. If it took 5000 ms, the result is -1000
				// and becomes 1 ms.
				long delay = next_error_timeout - millis_delta;
				// If the clock moved backwards, millis_delta is negative; the wait is then capped
				// at the full timeout.
				if( delay > next_error_timeout ) delay = next_error_timeout;
				if( delay <= 0 ) delay = 1;
				Log.i(TAG, "yandexLoadBanner() -> next request in " + Long.toString(delay) + " ms");

				// The timer fires on its own thread; yandexReloadBanner then posts the actual load
				// to the UI thread.
				bannerRequestTimer = new Timer();
				bannerRequestTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						yandexReloadBanner();
					}
				}, delay );
			}

			@Override
			public void onAdClicked() {
				Log.i(TAG, "yandexLoadBanner() -> onAdClicked()");
			}

			@Override
			public void onLeftApplication() {
				Log.i(TAG, "yandexLoadBanner() -> onLeftApplication()");
			}

			@Override
			public void onReturnedToApplication() {
				Log.i(TAG, "yandexLoadBanner() -> onReturnedToApplication()");
			}

			@Override
			public void onImpression(ImpressionData impressionData) {
				// Called when an impression has been recorded for an ad.
				Log.i(TAG, "yandexLoadBanner() -> onImpression()");
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		yandexAdView.loadAd(adRequest);
	}

	private void yandexReloadBanner()
	{
		// Moves the banner load onto the UI thread; nothing happens if the activity is gone.
		Log.i(Mahjong3.TAG + "_ya", "yandexReloadBanner()");
		final Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				yandexLoadBanner();
			}
		});
	}

	public int yandexGetBannerHeight()
	{
		Log.i(TAG, "yandexGetBannerHeight() = " + Integer.toString(yandexBannerHeight));
		// Reports 0 until a banner has loaded, and while it is hidden, so the game reserves no
		// space for it.
		return (yandexBannerLoaded && yandexBannerVisible) ? yandexBannerHeight : 0;
	}

	public void yandexSetBannerVisibility(final boolean visible)
	{
		Log.i(TAG, "yandexSetBannerVisibility() = " + Boolean.toString(visible));

		final Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;
		// The view change runs on the UI thread. The visibility flag is stored even when no banner
		// view exists yet, so yandexRecreateBanner honours it later.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Mahjong3.getActivity() == null) return;
				if (yandexAdView != null) {
					if (!visible) yandexRemoveBannerFromView(); else yandexAddBannerToView();
				}
				yandexBannerVisible = visible;
			}
		});
	}

	public float yandexGetBannerAdHeightPercents()
	{
		if (!yandexBannerVisible) return 0;
		// Before any banner height is known, a fixed estimate of 7.25% of the screen is returned.
		if (yandexBannerHeight <= 0) return 0.0725f;            // 7.25%
		// For example a 150 px banner on a 1920 px long side gives about 0.078. The result is
		// clamped to 0..0.11; a zero screenHeight gives float infinity and so also ends at 0.11.
		float yandexBannerALHeightRatio = (float)yandexBannerHeight/(float)screenHeight;
		if (yandexBannerALHeightRatio < 0) yandexBannerALHeightRatio = 0;
		if (yandexBannerALHeightRatio > 0.11f) yandexBannerALHeightRatio = 0.11f;
		return yandexBannerALHeightRatio;
	}

	/* ------------------------------------------------------------------------------------------------
	INTERSTITIAL
	*/
	private void yandexLoadInterstitial()
	{
		Log.i(TAG, "yandexLoadInterstitial");
		Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;

		if( !Mahjong3.yandexEnabled() ) return;

		final Boolean yandexInterstitialNeed = !Mahjong3.yandexInterstitialId.isEmpty();
		if ( !yandexInterstitialNeed ) return;

		// With the SDK not started this only triggers init; the init callback calls this method
		// again once the SDK is ready.
		if ( !yandexSDKInit ) {
			initYandexSDK();
			return;
		}
		// An ad that is already loaded is kept instead of being replaced by a new request.
		if ( yandexInterstitial != null )
			if ( yandexInterstitial.isLoaded() )
				return;

		if (interstitialRequestTimer != null) {
			interstitialRequestTimer.cancel();
			interstitialRequestTimer = null;
		}
		interstitialLastMillis = System.currentTimeMillis();

		interstitialIsLoading = true;
		// A new InterstitialAd with a fresh listener is built on each full load;
		// yandexReLoadInterstitial reuses it afterwards.
		yandexInterstitial = new InterstitialAd(activity);
		yandexInterstitial.setAdUnitId(Mahjong3.yandexInterstitialId);

		yandexInterstitial.setInterstitialAdEventListener(new InterstitialAdEventListener() {
			@Override
			public void onAdLoaded() {
				Log.i(TAG, "Yandex Interstitial onAdLoaded");
				interstitialLoaded = true;
				interstitialIsLoading = false;
			}
			@Override
			public void onAdFailedToLoad(AdRequestError error) {
				Log.i(TAG, "Yandex Interstitial onAdFailedToLoad:" + error.getDescription());
				interstitialLoaded = false;
				interstitialIsLoading = false;
				// The same retry timing as the banner: 1000 ms for error code 3, otherwise 4000
				// ms, minus the time the request took and at least 1 ms.
				long next_error_timeout = (error.getCode() == 3)? 1000 : interstitialRequestDelay;

				long millis_delta = System.currentTimeMillis() - interstitialLastMillis;
				long delay = next_error_timeout - millis_delta;
				if( delay > next_error_timeout ) delay = next_error_timeout;
				if( delay <= 0 ) delay = 1;
				Log.i(TAG, "Yandex Interstitial next request in " + Long.toString(delay) + " ms");
				interstitialRequestTimer = new Timer();
				interstitialRequestTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The load runs on the UI thread, as the banner's does.
						final Mahjong3 activity = Mahjong3.getActivity();
						if (activity != null) activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								yandexReLoadInterstitial();
							}
						});
					}
				}, delay );
			}
			@Override
			public void onAdShown() {
				Log.i(TAG, "Yandex Interstitial onAdShown");
				// Ad successfully shown
				interstitialLastShowMillis = System.currentTimeMillis();
			}

			@Override
			public void onAdDismissed() {
				Log.i(TAG, "Yandex Interstitial onAdDismissed");
				interstitialShowInProgress = false;

				// The next interstitial is requested on the same object as soon as this one
				// closes, so one is usually ready for the next show.
				interstitialLoaded = false;
				interstitialIsLoading = true;
				interstitialLastMillis = System.currentTimeMillis();

				yandexInterstitial.loadAd(getYaRequest());
				// setKeyboardView(false) runs now and again ten times at 50 ms steps, up to 500
				// ms, each time on the UI thread.
				Mahjong3.setKeyboardView(false);

				for(int i=1; i<11; i++){
					TimerTask showNavBar = new TimerTask() {
						@Override
						public void run() {
							final Mahjong3 activity = Mahjong3.getActivity();
							if (activity != null) activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Mahjong3.setKeyboardView(false);
								}
							});
						}
					};
					Timer showTimer = new Timer();
					showTimer.schedule(showNavBar, i * 50);
				}
			}

			@Override
			public void onAdClicked() {
				Log.i(TAG, "Yandex Interstitial onAdClicked");
				// Ad was clicked
			}

			@Override
			public void onLeftApplication() {
				Log.i(TAG, "Yandex Interstitial onLeftApplication");
				// Ad caused user to leave application
			}

			@Override
			public void onReturnedToApplication() {
				Log.i(TAG, "Yandex Interstitial onReturnedToApplication");
				// User returned to application after click on ad
			}

			@Override
			public void onImpression(ImpressionData impressionData) {
				// Called when an impression has been recorded for an ad.
				Log.i(TAG, "Yandex Interstitial onImpression");
			}
		});

		yandexInterstitial.loadAd(getYaRequest());
	}

	/**
	 * A cheap reload on the existing ad object. It does nothing while an ad is showing or a
	 * request is running, and builds the ad through yandexLoadInterstitial if none exists.
	 */
	private void yandexReLoadInterstitial()
	{
		if ( interstitialShowInProgress ) return;
		if ( interstitialIsLoading ) return;
		if ( yandexInterstitial != null ) {
			if (interstitialRequestTimer != null) {
				interstitialRequestTimer.cancel();
				interstitialRequestTimer = null;
			}
			interstitialLastMillis = System.currentTimeMillis();
			interstitialIsLoading = true;
			yandexInterstitial.loadAd(getYaRequest());
		} else {
			yandexLoadInterstitial();
		}
	}

	public boolean showInterstitial(){
		// Reports true while an ad is already on screen, so the caller treats the request as
		// handled.
		if ( interstitialShowInProgress ) return true;
		if ( yandexSDKInit ) {
			if (yandexInterstitial != null && yandexInterstitial.isLoaded()) {
				long millis_delta = System.currentTimeMillis() - interstitialLastShowMillis;
				// Frequency cap: if the last show was 30000 ms ago, the ad waits and false is
				// returned. millis_delta > 0 lets a backwards clock through instead of blocking.
				if ( interstitialLastShowMillis != 0 && millis_delta>0 && millis_delta < 60000 ) {
					Log.i(TAG, "interstitial canShowInterstitial() : wait!! ms delta = " + Long.toString(millis_delta));
				} else {
					interstitialShowInProgress = true;
					yandexInterstitial.show();
					return true;
				}
			}
			else {
				// With no loaded ad a request is started and false is returned; the caller must
				// ask again later.
				yandexReLoadInterstitial();
			}
		} else {
			initYandexSDK();
		}
		return false;
	}

	/*------------------------------------------------------------------------------------------------*\
	REWARDED
	\*------------------------------------------------------------------------------------------------*/
	private void yandexLoadRewarded()
	{
		Log.i(TAG, "yandexLoadRewarded");
		Mahjong3 activity = Mahjong3.getActivity();
		if (activity == null) return;

		if( !Mahjong3.yandexEnabled() ) return;

		final Boolean yandexRewaredNeed = !Mahjong3.yandexRewardedId.isEmpty();
		if ( !yandexRewaredNeed ) return;

		// Like the interstitial path: without the SDK this only starts init, whose callback loads
		// the rewarded ad.
		if ( !yandexSDKInit ) {
			initYandexSDK();
			return;
		}
		if ( yandexRewarded != null )
			if ( yandexRewarded.isLoaded() ) return;

		Log.i(TAG, "yandexLoadRewarded go");

		if (rewardedRequestTimer != null) {
			rewardedRequestTimer.cancel();
			rewardedRequestTimer = null;
		}
		rewardedLastMillis = System.currentTimeMillis();
		videoIsLoading = true;
		// A new RewardedAd and listener are built each time; the retries in yandexReLoadRewarded
		// reuse this object.
		yandexRewarded = new RewardedAd(activity);
		yandexRewarded.setAdUnitId(Mahjong3.yandexRewardedId);

		yandexRewarded.setRewardedAdEventListener(new RewardedAdEventListener() {
			@Override
			public void onAdLoaded() {
				Log.i(TAG, "Yandex Rewarded onAdLoaded");
				videoLoaded = true;
				videoIsLoading = false;
			}
			@Override
			public void onAdFailedToLoad(AdRequestError error) {
				Log.i(TAG, "Yandex Rewarded onAdFailedToLoad:" + error.getDescription());
				videoLoaded = false;
				videoIsLoading = false;
				// Retry timing matches the other formats: 1000 ms for error code 3, else 4000 ms,
				// minus the elapsed request time and at least 1 ms.
				long next_error_timeout = (error.getCode() == 3)? 1000 : rewardedRequestDelay;

				long millis_delta = System.currentTimeMillis() - rewardedLastMillis;
				long delay = next_error_timeout - millis_delta;
				if( delay > next_error_timeout ) delay = next_error_timeout;
				if( delay <= 0 ) delay = 1;
				Log.i(TAG, "Yandex Rewarded next request in " + Long.toString(delay) + " ms");
				rewardedRequestTimer = new Timer();
				rewardedRequestTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The load runs on the UI thread, as the banner's does.
						final Mahjong3 activity = Mahjong3.getActivity();
						if (activity != null) activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								yandexReLoadRewarded();
							}
						});
					}
				}, delay);
			}
			@Override
			public void onAdShown() {
				Log.i(TAG, "Yandex Rewarded onAdShown");
			}

			@Override
			public void onAdDismissed() {
				Log.i(TAG, "Yandex Rewarded onAdDismissed");
				videoShowInProgress = false;

				videoLoaded = false;
				// The next rewarded ad is requested at once on the same object, and the keyboard
				// view calls are repeated as in the interstitial.
				videoIsLoading = true;
				rewardedLastMillis = System.currentTimeMillis();

				yandexRewarded.loadAd(getYaRequest());
				Mahjong3.setKeyboardView(false);

				for(int i=1; i<11; i++){
					TimerTask showNavBar = new TimerTask() {
						@Override
						public void run() {
							final Mahjong3 activity = Mahjong3.getActivity();
							if (activity != null) activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Mahjong3.setKeyboardView(false);
								}
							});
						}
					};
					Timer showTimer = new Timer();
					showTimer.schedule(showNavBar, i * 50);
				}
			}

			@Override
			public void onRewarded(Reward reward) {
				Log.i(TAG, "Yandex Rewarded onRewarded");
				Mahjong3 activity = Mahjong3.getActivity();
				// The reward goes to the game only through this callback, independently of
				// onAdDismissed.
				if (activity != null) activity.giveAdReward();
			}

			@Override
			public void onAdClicked() {
				Log.i(TAG, "Yandex Rewarded onAdClicked");
				// Ad was clicked
			}

			@Override
			public void onLeftApplication() {
				Log.i(TAG, "Yandex Rewarded onLeftApplication");
				// Ad caused user to leave application
			}

			@Override
			public void onReturnedToApplication() {
				Log.i(TAG, "Yandex Rewarded onReturnedToApplication");
				// User returned to application after click on ad
			}

			@Override
			public void onImpression(ImpressionData impressionData) {
				// Called when an impression has been recorded for an ad.
				Log.i(TAG, "Yandex Rewarded onImpression");
			}
		});

		yandexRewarded.loadAd(getYaRequest());
	}

	/**
	 * Reuses the existing rewarded object. It does nothing while showing or loading, and falls
	 * back to a full yandexLoadRewarded when none exists.
	 */
	private void yandexReLoadRewarded()
	{
		if ( videoShowInProgress  ) return;
		if ( videoIsLoading ) return;
		if ( yandexRewarded != null ) {
			if (rewardedRequestTimer != null) {
				rewardedRequestTimer.cancel();
				rewardedRequestTimer = null;
			}
			rewardedLastMillis = System.currentTimeMillis();
			videoIsLoading = true;
			yandexRewarded.loadAd(getYaRequest());
		} else {
			yandexLoadRewarded();
		}
	}

	/**
	 * Unlike interstitials, rewarded ads have no time cap. The result is true while one is showing
	 * or when show() was called, and false after a reload or init was started.
	 */
	public boolean showRewarded(){
		if ( videoShowInProgress ) return true;
		if ( yandexSDKInit ) {
			if (yandexRewarded != null && yandexRewarded.isLoaded()) {
				videoShowInProgress = true;
				yandexRewarded.show();
				return true;
			} else {
				yandexReLoadRewarded();
			}
		} else {
			initYandexSDK();
		}
		return false;
	}

	/**
	 * Answers readiness with no show. As a side effect it starts a reload or SDK init when no ad
	 * is loaded, so polling it also drives loading.
	 */
	public boolean getRewardedReady(){
		if ( videoShowInProgress ) return true;
		if ( yandexSDKInit ) {
			if (yandexRewarded != null && yandexRewarded.isLoaded()) {
				return true;
			} else {
				yandexReLoadRewarded();
			}
		} else {
			initYandexSDK();
		}
		return false;
	}
}
