/*
 * Starts Firebase and analytics, then fetches remote config and reads the show_banner_ads6 flag.
 * The flag is handed to AdsHelperBase and the activity's configLoaded. Two public static flags
 * record whether the fetch succeeded or failed, so other code can poll them. configLoaded is
 * called on both outcomes, but only when Mahjong3.getActivity() is not null.
 */
package com.galsatix.mahjong3;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galsatix.mahjong3.ads.AdsHelperBase;

public class FirebaseHelper {
	private FirebaseAnalytics mFirebaseAnalytics;
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static boolean FirebaseRemoteConfigLoaded = false;
    public static boolean FirebaseRemoteConfigFailed = false;

	/**
	 * Created eagerly, so init can set the analytics field without a null check.
	 */
	private static FirebaseHelper instance = new FirebaseHelper();

	private static final String ADS6_BANNER = "show_banner_ads6";

	/**
	 * Returns the analytics instance after enabling collection and starting the remote config
	 * fetch.
	 */
	public static FirebaseAnalytics init(Context ctx)
	{
		FirebaseApp.initializeApp(ctx);
		instance.mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
		instance.mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
		
		initRemoteConfig(ctx);
		
		return instance.mFirebaseAnalytics;
	}
	
	static public void initRemoteConfig(Context ctx)
	{
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
		    .build();
		mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

		// 3600 is the cache expiration in seconds, so values fetched less than an hour ago may be
		// reused.
		mFirebaseRemoteConfig.fetch(3600)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
		            public void onComplete(Task<Void> task) {
						Mahjong3 activity;  
		                if (task.isSuccessful()) {
		                    Log.i(Mahjong3.TAG,  "FirebaseRemoteConfig Fetch Succeeded");
		                    // Once the config is successfully fetched it must be activated before newly fetched
		                    // values are returned.
		                    mFirebaseRemoteConfig.activate();
		                    boolean is_ads6_banner = mFirebaseRemoteConfig.getBoolean(ADS6_BANNER);
		                    Log.i(Mahjong3.TAG, "mFirebaseRemoteConfig: " + is_ads6_banner);
		                    
		                    // The activity may be null here, so the ad setting and the
		                    // notification are both guarded.
		                    activity = Mahjong3.getActivity();
		                    if(activity != null)
		                    {
		                    	AdsHelperBase.setIsBannerAds6(is_ads6_banner, activity);
		                    }
		                    
		                    FirebaseRemoteConfigLoaded = true;
		                    
		                    if(activity != null)
		                    	activity.configLoaded();
		                } else {
		                    Log.i(Mahjong3.TAG, "FirebaseRemoteConfig Fetch Failed");
		                    // Failure is recorded separately, so a waiting caller can stop on
		                    // either flag.
		                    FirebaseRemoteConfigFailed = true;

		                    activity = Mahjong3.getActivity();
		                    if(activity != null)
		                    	activity.configLoaded();
		                }
		            }
		        });
	}
}
