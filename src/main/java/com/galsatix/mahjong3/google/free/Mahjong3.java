/*
 * Hosts a Cocos2d-x game whose native library is loaded when the class initialises, and connects
 * it to Google Play Games (through GameHelper) and a bottom banner ad. onCreate stores the
 * activity in a static weak reference and builds the sign-in helper; the static java* methods
 * reach the live activity through that reference. onStart adds the ad once and records the ad and
 * screen heights that javaGetAdHeight reads. The show* methods and the sign-in listener share
 * actionAfterLogin, so a screen asked for while signed out opens after sign-in succeeds.
 */
package com.galsatix.mahjong3.google.free;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.galsatix.mahjong3.ads.AdsHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Mahjong3 extends Cocos2dxActivity{
	private static final String AD_ID = "YOUR_AD_UNIT_ID";
	private static final int REQUEST_LEADERBOARD = 1001;
	private static final int REQUEST_ACHIEVEMENTS = 1002;
	
	private static int screenHeight;
	private static int adHeight;
	
	static String versionName;
	
	private static String TAG = "mahjong3";
	/**
	 * Follows BuildConfig.DEBUG, so log calls guarded by TRACE run only in debug builds.
	 */
	static boolean TRACE = BuildConfig.DEBUG;
	
	/**
	 * Records which Play Games screen to open once a user-started sign-in finishes; the listener
	 * sets it back to None on success or failure.
	 */
	enum ActionAfterLogin {
	    None,
	    ShowLeaderboards,
	    ShowAchievements
	}
	
	/**
	 * Weak, so static callers can reach the current activity without keeping a destroyed one
	 * alive; assigned in onCreate.
	 */
	public static WeakReference<Mahjong3> mainActivity;

	private AdView adView;
	/**
	 * Guards createAdView so that onStart running again after onStop does not add a second banner.
	 */
	boolean adInited = false;
	private AdsHelper adsHelper;
	
	GameHelper mHelper;
	private ActionAfterLogin actionAfterLogin = ActionAfterLogin.None;
	private boolean gameCircleInited = false;
	
	/**
	 * The index given to sendLeaderboards picks a string resource here, and getString turns it
	 * into the service id at submit time.
	 */
	private List<Integer> leaderboardsList = Arrays.asList(
			R.string.leaderboard_best_scores
			);
	
	private List<Integer> achievementsList = Arrays.asList(
		R.string.achievement_challenge_accepted,
		R.string.achievement_challenger,
		R.string.achievement_challenge_master,
		R.string.achievement_leisurely,
		R.string.achievement_faster_than_light
			);

	// Native game code
	static {
		// Runs when the class initialises, so the native library is loaded before onCreate calls
		// cppSetInteger and cppSetString.
		System.loadLibrary("cocos2dcpp");
	}

	void logEvent(String name){
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned before anything else so that getActivity works for later static calls.
		mainActivity = new WeakReference<Mahjong3>(this);
		
		Log.d(TAG, "onCreate1");
		cppSetInteger(12345);
		Log.d(TAG, "onCreate2");
		cppSetString("test string");
		Log.d(TAG, "onCreate3");
		
		// If the package lookup fails, versionName becomes the fallback text, so javaGetVersion
		// never returns a value left unset by this step.
		try{
			String packageName = this.getPackageName();
			versionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}catch (PackageManager.NameNotFoundException e){
			versionName = "ERROR version";
		}
		Log.d(TAG, "onCreate4");
		
		
		mHelper = new GameHelper(this, 7);

        if (TRACE) {
            mHelper.enableDebugLog(true, "GameHelper");
        }
        Log.d(TAG, "onCreate5");
        GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed() {
                if (TRACE) {
                    Log.e(TAG, "onSignInFailed");
                }
                actionAfterLogin = ActionAfterLogin.None;
            }

            @Override
            public void onSignInSucceeded() {
                if (TRACE) {
                    Log.i(TAG, "onSignInSucceeded");
                }
                
                // gameCircleInited makes logEvent run only on the first successful sign-in of this
                // activity instance.
                if(!gameCircleInited){
                	logEvent("onSignInSucceeded");
        			gameCircleInited = true;
                }
                
                if (actionAfterLogin == ActionAfterLogin.ShowLeaderboards) {
                	startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), REQUEST_LEADERBOARD);
                } else if (actionAfterLogin == ActionAfterLogin.ShowAchievements) {
                	startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
                }
                // Cleared after use so a later sign-in, such as the one the helper makes in
                // onStart, does not open the screen again.
                actionAfterLogin = ActionAfterLogin.None;
            }
        };
        Log.d(TAG, "onCreate6");
        mHelper.setup(listener);
        Log.d(TAG, "onCreate7");
	}
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        hideSystemUI();
		// Asks for an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        Log.d(TAG, "Cocos2dxGLSurfaceView onCreateView");
		return glSurfaceView;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
	        hideSystemUI();
	    }
	}

	private void hideSystemUI() {
	}
	/**
	 * Builds a smart banner whose listener is AdsHelper, anchors it bottom-centre over the GL
	 * view, starts loading, then caches the banner and display heights in pixels.
	 */
	private void createAdView() {
				adsHelper = new AdsHelper();
				
				adView = new AdView(this);
				adView.setAdUnitId(AD_ID);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdListener(adsHelper);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				
				layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
				adView.setBackgroundColor(Color.BLACK);
				
				addContentView(adView, layoutParams);
				adView.setBackgroundColor(Color.TRANSPARENT);
				adView.loadAd(new AdRequest.Builder().build());
				
		        adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
		        Log.d(TAG, "adHeight = " + adHeight);
		        
		        Display display = getWindowManager().getDefaultDisplay();
		        Point size = new Point();
		        display.getSize(size);  
		        screenHeight = size.y;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Guarded by adInited so the banner is created only on the first start.
		if(!adInited)createAdView();
		adInited = true;
		
		mHelper.onStart(this);
	}
	@Override
	protected void onStop() {
		super.onStop();

		mHelper.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result to GameHelper so it can see results of screens it started, such as
		// sign-in resolution.
		mHelper.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * If mainActivity was never set, mainActivity.get() throws NullPointerException after the log;
	 * if the activity has been collected, it logs and returns null.
	 */
	public static Mahjong3 getActivity(){
		if(mainActivity == null)Log.e("TTF", "mainActivity is null");
		Mahjong3 activity = mainActivity.get();
		if(activity == null)Log.e("TTF", "activity is null");
		return activity;
	}
	/**
	 * Gives the banner height as a whole percentage of screen height, e.g. 100 px on a 1920 px
	 * screen gives 10000 / 1920 = 5 after integer truncation; both values are set only in
	 * createAdView, so this needs onStart to have run.
	 */
	public static int javaGetAdHeight() {
		return adHeight * 100 / screenHeight;
	}
	public static String javaGetVersion(){
		return versionName;
	}
	public static void javaOpenUrl(String shortUrl, String urlEnd){
		// Only urlEnd is encoded, so a prefix ending "q=" with "a b" gives "q=a%20b".
		String url = shortUrl + Uri.encode(urlEnd);
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Mahjong3 activity = getActivity();
		activity.startActivity(browserIntent);
	}
	public static native void cppSetInteger(int value);
	public static native void cppSetString(String value);
	
	///////////////////////////////////////////////////////////////////////////
	//Leaderboards
	
	public void sendLeaderboards(int leaderboardID, int score){
		if (TRACE) {
            Log.i(TAG, "sendLeaderboards: " + leaderboardID + ", score: " + score);
        }
		// When signed out, the score is dropped without a log or a sign-in attempt.
		if (mHelper.isSignedIn()) {
			if(leaderboardID >= 0 && leaderboardID < leaderboardsList.size()){
				String id = getString(leaderboardsList.get(leaderboardID));
				if (TRACE) {
		            Log.i(TAG, "sendLeaderboards, id: " + id);
		        }
				long longScore = score;
				// Scores for these indices are scaled by 1000 before submission, e.g. 57 becomes
				// 57000; the long avoids int overflow for large scores.
				if(leaderboardID == 0 || leaderboardID == 1 || leaderboardID == 2){
					longScore *= 1000;
				}
				Games.Leaderboards.submitScore(mHelper.getApiClient(), id, longScore);
			}else{
				if (TRACE) {
		            Log.e(TAG, "sendLeaderboards failed id");
		        }
			}
	    }
	}
	public static void javaSendLeaderboards(int leaderboardID, int score){
		// Runs on the caller's thread, unlike the show* methods, which move to the UI thread.
		getActivity().sendLeaderboards(leaderboardID, score);
	}
	
	public void showLeaderboards() {
		runOnUiThread(new Runnable() {
	        public void run() {

	            // When signed out, sign-in starts and the flag is set so the listener opens the
	            // leaderboards once it succeeds; a failed sign-in clears the request.
	            if (!mHelper.isSignedIn()) {
	            	mHelper.beginUserInitiatedSignIn();
	            	actionAfterLogin =  ActionAfterLogin.ShowLeaderboards;
	            } else {
	            	startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), REQUEST_LEADERBOARD);
	            }
	        }
		});
    }
	public static void javaShowLeaderboards(){
		getActivity().showLeaderboards();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//Achievements
	
	public void unlockAchievement(int achievementID){
		if (TRACE) {
            Log.i(TAG, "unlockAchievement: " + achievementID);
        }
		// Same shape as sendLeaderboards: out-of-range indices only log in debug, and nothing
		// happens when signed out.
		if (mHelper.isSignedIn()) {
			if(achievementID >= 0 && achievementID < achievementsList.size()){
				String id = getString(achievementsList.get(achievementID));
				if (TRACE) {
		            Log.i(TAG, "unlockAchievement, id: " + id);
		        }
		        Games.Achievements.unlock(mHelper.getApiClient(), id);
			}else{
				if (TRACE) {
		            Log.e(TAG, "unlockAchievement failed id");
		        }
			}
	    }
	}
	public static void javaUnlockAchievement(int achievementID){
		getActivity().unlockAchievement(achievementID);
	}
	public void showAchievements() {
		runOnUiThread(new Runnable() {
	        public void run() {
	            // Mirrors showLeaderboards, but with the achievements screen and its request code.
	            if (!mHelper.isSignedIn()) {
	            	mHelper.beginUserInitiatedSignIn();
	            	actionAfterLogin =  ActionAfterLogin.ShowAchievements;
	            } else {
	            	startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
	            }
	        }
		});
    }
	public static void javaShowAchievements(){
		getActivity().showAchievements();
	}
}
