/*
 * Hosts a cocos2d-x game whose native code is loaded by a static initializer, and wires it to
 * analytics, Play Games sign-in, leaderboards, achievements, banner and rewarded ads. onCreate
 * sets orientation, analytics, the sign-in helper and a crash reporter; onStart and onStop pair
 * the tracker, sign-in helper and network receiver. The static java* methods reach the live
 * activity through the weak reference in mainActivity, and several of them hop to the UI thread
 * before touching views or starting activities. Banner size is shared with native code through the
 * static adHeight, screenHeight and adsShowed, which adLoaded reports back through cppAdsShowed. A
 * sign-in started on behalf of the leaderboard or achievement screen records a pending action that
 * onSignInSucceeded carries out.
 */
package com.galsatix.mahjong3;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galsatix.mahjong3.ads.Ads3RewardedAd;
import com.galsatix.mahjong3.ads.AdsHelper;
import com.galsatix.mahjong3.ads.AdsHelperBase;
import com.galsatix.mahjong3.ads.AdsHelperDelegate;
import com.galsatix.mahjong3.ads.AdsHolderInterface;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Mahjong3 extends Cocos2dxActivity implements AdsHelperDelegate, AdsHolderInterface {
  /**
   * Weak so that static entry points do not keep a finished activity alive; it is assigned in
   * onCreate, and get() yields null once the activity is collected.
   */
  public static WeakReference<Mahjong3> mainActivity = null;
  /** The player's multiplayer rating, kept in sync with the ratings server by MyLeaderBoard. */
  public static int userScore;
  static String versionName;

  public static String TAG = "mahjong3";
  private static final String AD_ID = "YOUR_AD_UNIT_ID";
  private AdView adView;
  /**
   * Becomes true in adLoaded, after which javaGetAdHeight reports 0.
   */
  private static boolean adsShowed = false;
  /**
   * adHeight is in pixels and set by createAdView; screenHeight is the longer display side, in
   * pixels, set at the same time.
   */
  private static int adHeight, screenHeight;
  static {
    // Runs once when the class is loaded, so the native methods declared below are bound before
    // onCreate runs.
    System.loadLibrary("cocos2dcpp");
  }
  /**
   * Gates most of the logging in this class.
   */
  static boolean TRACE = true;

  private AdsHelper adsHelper;
  public boolean fullVersion = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before mainActivity is set; it only adjusts the orientation already requested for this
    // activity.
    this.setRotation();
    mainActivity = new WeakReference<Mahjong3>(this);
    // logPaidEvent reads this static field, so it is assigned here at creation.
    firebaseAnalytics = FirebaseHelper.init(this);

    try {
      versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "ERROR version";
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    mHelper = new GameHelper(this, 7);
    if (TRACE) mHelper.enableDebugLog(true, "GameHelper");
    mHelper.setup(new GameHelper.GameHelperListener() {
      @Override
      public void onSignInFailed() {
        if (TRACE) Log.e(TAG, "onSignInFailed");
        // Clearing the pending action means a later successful sign-in does not open a screen from
        // an abandoned request.
        actionAfterLogin = ActionAfterLogin.None;
      }

      @Override
      public void onSignInSucceeded() {
        if (TRACE) Log.i(TAG, "onSignInSucceeded");
        // The flag keeps the event and cppGameCircleInited to once per activity instance, even if
        // sign-in succeeds again later.
        if (!gameCircleInited) {
          logEvent("onSignInSucceeded");
          gameCircleInited = true;
          cppGameCircleInited();
        }
        // The pending action is set by showLeaderboards or showAchievements when they had to start
        // sign-in first.
        if (actionAfterLogin == ActionAfterLogin.ShowLeaderboards)
          startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), REQUEST_LEADERBOARD);
        else if (actionAfterLogin == ActionAfterLogin.ShowAchievements)
          startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
        actionAfterLogin = ActionAfterLogin.None;
      }
    });

    EasyTracker.getInstance().setContext(this);
    
    String trackingId = getString(R.string.app_name);
    Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker(trackingId);
    GoogleAnalytics.getInstance(this).setDefaultTracker(easyTracker);
    // Captured so the new handler can pass the exception on after reporting it.
    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
        if (TRACE) Log.e(TAG, "uncaughtException", ex);
        
        StringBuilder sb = new StringBuilder();
        // The counter is tested after each append, so at most three frames are kept: i is 0, 1,
        // then 2 and the loop breaks.
        int i = 0; 
        for (StackTraceElement s: ex.getStackTrace()) {
          sb.append(s.toString()).append("\n");
          if (i > 1)
            break;
          i++;
        } 
        String stackString = sb.toString();
        // Strings longer than 350 characters are cut to their first 349.
        if (stackString.length() > 350)
          stackString = stackString.substring(0, 349);
        EasyTracker.getTracker().sendEvent("uncaughtException", ex.getMessage(), stackString, 0L);
        EasyTracker.getTracker().trackException(ex.getMessage(), true);
        // Passing the exception on lets whatever handler was installed before still run.
        if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
      }});
  }

  @Override
  public Cocos2dxGLSurfaceView onCreateView() {
    Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    hideSystemUI();
    // Requests RGB 5/6/5 with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
    glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    Log.d(TAG, "Cocos2dxGLSurfaceView onCreateView");
    return glSurfaceView;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Immersive flags can be cleared while the window lacks focus, so they are set again each time
    // it regains focus.
    if (hasFocus) {
      hideSystemUI();
    }
  }

  private void hideSystemUI() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * With auto-rotate on, a fixed landscape or portrait request becomes its sensor variant so the
   * screen can flip 180 degrees; with it off, the sensor variants go back to fixed ones. Other
   * orientations are left as they are.
   */
  private void setRotation() {
    int autoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    if (autoRotation != 0) {
      if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      else if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    } else {
      if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      else if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * Returns metrics normalized to landscape, with width as the longer side: 1080x1920 becomes
   * 1920x1080. On API levels 11 and 12 a further 48 px is taken off the height, and on one device
   * model 20 px.
   */
  public static DisplayMetrics getDisplayMetrics(Context context) {
    DisplayMetrics m_DisplayMetrics = new DisplayMetrics();
    WindowManager windowMngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowMngr.getDefaultDisplay().getMetrics(m_DisplayMetrics);
    int w = m_DisplayMetrics.widthPixels;
    int h = m_DisplayMetrics.heightPixels;
    m_DisplayMetrics.widthPixels = Math.max(w, h);
    m_DisplayMetrics.heightPixels = Math.min(w, h);

    int menuHeight = 0;
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {    
      menuHeight = 48;
      m_DisplayMetrics.heightPixels -= menuHeight;
    } else if (Build.MODEL.equals("Kindle Fire")) {
      m_DisplayMetrics.heightPixels -= 20;
    }

    return m_DisplayMetrics;   
  }
    
  /**
   * Boolean.TRUE.equals treats a null answer as false, so the plain smart-banner path is taken
   * unless the flag is explicitly true. In both paths adHeight is set, and screenHeight is then
   * computed from the normalized metrics.
   */
  private void createAdView() {
    if (Boolean.TRUE.equals(AdsHelperBase.IsBannerAds6(this))) {
      adsHelperBase = AdsHelperBase.createAdsHelper(this, adsHelperBase);
      adsHelperBase.callRequest(this, getAdRequest());
      adHeight = getAdaptiveAdSize().getHeightInPixels(this);
    } else {
      adsHelper = new AdsHelper();
      adsHelper.setAdsHelperDelegate(this);
      adView = new AdView(this);
      adView.setAdUnitId(AD_ID);
      adView.setAdSize(AdSize.SMART_BANNER);
      adView.setAdListener(adsHelper);
      // The banner is anchored to the bottom centre over the game view.
      FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      lv.gravity = Gravity.BOTTOM | Gravity.CENTER;
      adView.setBackgroundColor(Color.BLACK);
      addContentView(adView, lv);
      adView.setBackgroundColor(Color.TRANSPARENT);

      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
      adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
    }
    Log.d(TAG, "adHeight = " + adHeight);
    DisplayMetrics dm = getDisplayMetrics(this);
    // getDisplayMetrics already puts the longer side in widthPixels, so this equals
    // dm.widthPixels.
    screenHeight = Math.max(dm.heightPixels, dm.widthPixels);
    Log.d(TAG, "metrics (" + dm.widthPixels + ", " + dm.heightPixels + ")");
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
    if (mHelper != null) mHelper.onStart(this);
    // Registered here and unregistered in onStop; the two calls must stay paired, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // The promo download runs off the main thread, which Android requires for network access.
    new Thread(new Runnable() {
      @Override
      public void run() {
        PromoHelper.downloadPromo(Mahjong3.this);
      }
    }).start();
  }

  /**
   * Builds the banner once per activity instance. The flag is set on the calling thread right
   * after posting, so calls that arrive before the runnable runs still return early; createAdView
   * runs on the UI thread because it adds views.
   */
  protected void startAd() {
    if (adInited)
        return; 
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        createAdView();
      }
    });
    adInited = true;
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // Stop the analytics tracking
    EasyTracker.getInstance().activityStop(this);
    if (mHelper != null) mHelper.onStop();
    unregisterReceiver(networkReceiver);
  }

  @Override
  protected void onActivityResult(int request, int response, Intent data) {
    super.onActivityResult(request, response, data);
    if (mHelper != null) mHelper.onActivityResult(request, response, data);
  }  
  
  /**
   * Returns null once the referenced activity has been collected.
   */
  public static Mahjong3 getActivity() {
    if (mainActivity == null)
      Log.e(TAG, "mainActivity is null");
    Mahjong3 activity = mainActivity.get();
    if (activity == null)
      Log.e(TAG, "activity is null");
    return activity;
  }

  public static void javaStartAd() {
    getActivity().startAd();
  }

  public static int javaGetAdHeight() {
    // Gives the banner height as a whole percentage of the longer screen side, or 0 once an ad has
    // loaded: 150 px on 1920 px gives 15000 / 1920 = 7.
    return (adsShowed) ? 0 : adHeight * 100 / screenHeight; 
  }
  
  public static String javaGetVersion() {
    return versionName;
  }
  
  public static void javaOpenUrl(String baseURL, String urlTail) {  
    // Only the tail is URI-encoded; the base is used exactly as passed.
    String url = baseURL + Uri.encode(urlTail);
    try {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
      Mahjong3 activity = Mahjong3.getActivity();
      activity.startActivity(browserIntent);
    } catch(Exception e) {
      if (TRACE) Log.e(TAG, "javaOpenUrl exception: ", e);
    }
  }     

  public static void javaCallRateGame() {
    // The market: scheme is handed to whatever app handles it; if none does, startActivity throws,
    // and the exception is logged and dropped.
    String url = "market://details?id=" + Mahjong3.getActivity().getPackageName();
    if (TRACE) Log.d(TAG, "url = " + url);
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      Mahjong3.getActivity().startActivity(intent);
    } catch(Exception e) {
      if (TRACE) Log.e(TAG, "callRateGame exception: ", e);
    }
  } 
  
  public static void javaOpenPromo(String url) {
    javaOpenUrl(url, "");
  }
  
  public static native void cppUpdatePromo(String url, String promoText);

  /**
   * Sends a tracker event with no label and a value of 0.
   */
  void logEvent(String name) {
    javaLogEventParam0(name, null, null, 0);
  } 

  GameHelper mHelper; 
  private static final int REQUEST_LEADERBOARD = 1001;
  private static final int REQUEST_ACHIEVEMENTS = 1002;
  enum ActionAfterLogin {
    None,
    ShowLeaderboards,
    ShowAchievements
  }
  private ActionAfterLogin actionAfterLogin = ActionAfterLogin.None;
  private boolean gameCircleInited = false;
  boolean adInited = false;

  /**
   * The position in this list is the id that sendLeaderboards takes, so the order must match the
   * callers.
   */
  private List<Integer> leaderboardsList = Arrays.asList(
      com.galsatix.mahjong3.google.free.R.string.leaderboard_best_scores);

  /**
   * The position in this list is the id that sendAchievement takes, so reordering changes which
   * achievement each id unlocks.
   */
  private List<Integer> achievementsList = Arrays.asList(
      com.galsatix.mahjong3.google.free.R.string.achievement_challenge_accepted,
      com.galsatix.mahjong3.google.free.R.string.achievement_challenger, 
      com.galsatix.mahjong3.google.free.R.string.achievement_challenge_master, 
      com.galsatix.mahjong3.google.free.R.string.achievement_leisurely, 
      com.galsatix.mahjong3.google.free.R.string.achievement_faster_than_light   
      );

  public void sendLeaderboards(int id, int score) {
    if (TRACE) Log.i(TAG, "sendLeaderboards: " + id + ", score: " + score);
    // When not signed in, the score is dropped rather than queued.
    if (!mHelper.isSignedIn()) {
      return;
    } 
    
    if (id >= 0 && id < leaderboardsList.size()) {
      String leaderboard_id = getString(leaderboardsList.get(id));
      if (TRACE) Log.i(TAG, "sendLeaderboards, id: " + leaderboard_id);
      long longScore = score;
      // Scores for ids 0 to 2 are multiplied by 1000 before submission: 42 becomes 42000.
      if (id == 0 || id == 1 || id == 2)
        longScore *= 1000L;          
      Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboard_id, longScore);
    } else if (TRACE) Log.e(TAG, "sendLeaderboards failed id");
  }

  public static void javaSendLeaderboards(int lboard, int score) {
    getActivity().sendLeaderboards(lboard, score);
  }

  /**
   * If not signed in, this starts sign-in and records the request, which onSignInSucceeded
   * performs later; otherwise it opens the leaderboards at once.
   */
  public void showLeaderboards() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!mHelper.isSignedIn()) {
          mHelper.beginUserInitiatedSignIn();
          actionAfterLogin = ActionAfterLogin.ShowLeaderboards;
        } else {
          startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), REQUEST_LEADERBOARD);
        }
      }
    });
  }

  public static void javaShowLeaderboards() {
    getActivity().showLeaderboards();
  }

  public void sendAchievement(int id) {
    if (TRACE) Log.i(TAG, "unlockAchievement: " + id);
    // When not signed in, the unlock is dropped rather than queued.
    if (!mHelper.isSignedIn()) 
      return;
    if (id >= 0 && id < achievementsList.size()) {
      String reward_id = getString(achievementsList.get(id));
      if (TRACE) Log.i(TAG, "unlockAchievement, id: " + reward_id);
      Games.Achievements.unlock(mHelper.getApiClient(), reward_id);
    } else if (TRACE) Log.e(TAG, "unlockAchievement failed id");
  }

  public static void javaUnlockAchievement(int achievement) {
    getActivity().sendAchievement(achievement);
  }

  /**
   * Same deferred-sign-in flow as showLeaderboards, for the achievements screen.
   */
  public void showAchievements() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!mHelper.isSignedIn()) {
          mHelper.beginUserInitiatedSignIn();
          actionAfterLogin = ActionAfterLogin.ShowAchievements;
        } else {
          startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
        }
      }
    });
  }

  public static void javaShowAchievements() {
    getActivity().showAchievements();
  }
  
  @Override
  public void adLoaded() {
    adsShowed = true;
    // Reported to native code as a fraction, not a percentage: 150 / 1920 is about 0.078.
    float percent = (float)adHeight / screenHeight;
    Log.d(TAG, "adLoaded (" + percent + ")");
    cppAdsShowed(percent);    
  }
  public static native void cppAdsShowed(float adHeight);
  public static native void cppGameCircleInited();

  /**
   * The event type is the category, f and s are the action and label, and i becomes the long
   * value.
   */
  public static void javaLogEventParam0(String eventType, String f, String s, int i) {
    Tracker tracker = EasyTracker.getTracker();
    tracker.sendEvent(eventType, f, s, (long)i);
  }

  private static FirebaseAnalytics firebaseAnalytics;
  private final NetworkReceiver networkReceiver = new NetworkReceiver();
  private Ads3RewardedAd rewardedAds;
  public RewardedAd rewardedAd;
  public boolean videoLoaded = false;
  public static String adSourceRewarded = "";
  public static String adSourceBanner = "";
  private AdsHelperBase adsHelperBase;

  /**
   * Loading rewarded ads waits for this call instead of starting in onCreate.
   */
  void configLoaded() {
    loadRewardedVideo();
  }

  /**
   * Returns def until remote config has loaded; after that the remote value is returned and def is
   * ignored.
   */
  public static boolean tagManager_getBoolean(String key, boolean def) {
    return FirebaseHelper.FirebaseRemoteConfigLoaded ? FirebaseHelper.mFirebaseRemoteConfig.getBoolean(key) : def;
  }

  /**
   * Offset from remote config, or 0 until it has loaded.
   */
  public int banner_ads6_initial_offset() {
    return FirebaseHelper.FirebaseRemoteConfigLoaded ? (int) FirebaseHelper.mFirebaseRemoteConfig.getLong("banner_ads6_initial_offset") : 0;
  }

  /**
   * Synchronized so that concurrent callers create only one Ads3RewardedAd.
   */
  synchronized void loadRewardedVideo() {
    if (rewardedAds == null) rewardedAds = new Ads3RewardedAd();
    rewardedAds.callRequest(true);
  }

  public AdRequest getAdRequest() {
    return createAdRequest();
  }

  public static AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  /**
   * Logs a paid-impression event to Firebase with the ad revenue in micros, its currency,
   * precision type, ad type and source.
   */
  public static void logPaidEvent(AdValue value, String adType, String adSource) {
    Bundle params = new Bundle();
    params.putLong("value_micros", value.getValueMicros());
    params.putString("currency", value.getCurrencyCode());
    params.putInt("precision", value.getPrecisionType());
    params.putString("ad_type", adType);
    params.putString("ad_source", adSource);
    firebaseAnalytics.logEvent("paid_ad_impression", params);
  }

  public boolean isAdaptiveBanner() {
    return true;
  }

  /**
   * The width is converted from pixels to dp: 1080 px at density 3.0 gives a 360 dp banner.
   */
  public AdSize getAdaptiveAdSize() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(this, (int) (dm.widthPixels / dm.density));
  }

  @Override
  public void ReCreateAdView(View adContainer) {
    // A view that still has a parent cannot be added again, so the old container is detached
    // before the new banner is attached.
    if (adContainer != null && adContainer.getParent() != null)
      ((ViewGroup) adContainer.getParent()).removeView(adContainer);
    FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    lv.gravity = Gravity.BOTTOM | Gravity.CENTER;
    addContentView(adsHelperBase.ReCreateAdView(this), lv);
  }

  @Override
  public boolean isActive() {
    // Reports the activity as inactive once it is finishing or destroyed.
    return !isFinishing() && !isDestroyed();
  }

  @Override
  public Context getContext() {
    return this;
  }

  @Override
  public void runOnUIThread(Runnable runnable) {
    runOnUiThread(runnable);
  }

  @Override
  public void onAdsLoaded(View adView) {
    // Banner load callbacks from the ads helper lead to the same height reporting as adLoaded.
    adLoaded();
  }

  @Override
  public void onAdFailedToLoad(View adView, boolean isError) {
    // Handling of the failure is left to adsHelperBase.
    adsHelperBase.onAdFailedToLoad(this);
  }
}
