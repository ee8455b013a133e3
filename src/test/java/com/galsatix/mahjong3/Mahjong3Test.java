/*
 * Robolectric tests of the Mahjong3 launcher activity that check what the native side and the
 * platform can see: the GL view, banner placement and height, view intents for links, leaderboard
 * and achievement calls that wait for sign-in, analytics hits, remote config and promo updates.
 * Banner, config and server state live in static fields, so every test first runs resetStaticState
 * and then gets a freshly set-up activity. The static helpers idle, logs, setNetwork, waitFor and
 * findViews are imported by the other test classes here, so changing them changes those tests too.
 */
package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cocos2dcpp.NativeCalls;
import com.galsatix.mahjong3.ads.AdsHelperBase;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import gameservers.GameServers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Mahjong3Test {
  /**
   * Set by start before each test; tests that build a second activity still hold the first one
   * here.
   */
  Mahjong3 activity;

  /**
   * Runs the tasks on the main looper that are due now; work from other threads reaches the test
   * only after it posts here, so callers idle after waiting.
   */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns just the message texts for one tag, in logging order; an unused tag gives an empty
   * list, and resetStaticState clears the log before each test.
   */
  public static List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
    return messages;
  }

  /**
   * A true value gives an active Wi-Fi network in the CONNECTED state, and false sets the active
   * network to null, which is how code asking the ConnectivityManager sees no network; no
   * connectivity broadcast is sent.
   */
  public static void setNetwork(Context context, boolean connected) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
  }

  /**
   * The condition is checked before each poll, so one that is already true returns at once;
   * otherwise the main looper is idled every 20 ms and the test fails with "timed out" after 5
   * seconds.
   */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      idle();
    }
  }

  /**
   * Depth-first and pre-order, root included, so the first match is the outermost one; matches are
   * appended to found, and the same list is returned so calls can be written inline.
   */
  public static <T extends View> List<T> findViews(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) findViews(group.getChildAt(i), type, found);
    }
    return found;
  }

  /** The banner and config state is static, as the native side reads it; each test starts without it. */
  public static void resetStaticState() throws Exception {
    // adsShowed cannot be reached from the test, so it is cleared by reflection; renaming the
    // field makes every test fail at setup with NoSuchFieldException.
    Field adsShowed = Mahjong3.class.getDeclaredField("adsShowed");
    adsShowed.setAccessible(true);
    adsShowed.set(null, false);
    FirebaseHelper.FirebaseRemoteConfigLoaded = false;
    FirebaseHelper.FirebaseRemoteConfigFailed = false;
    // AdsRotationTest points this property at a config file; clearing it keeps that file from
    // reaching later tests.
    System.clearProperty("remoteconfig.console");
    GameServers.local();
    // Clears the record of calls made to the native side, so contains checks see only this test's
    // calls.
    NativeCalls.clear();
    ShadowLog.clear();
  }

  @Before
  public void start() throws Exception {
    // The reset must come before setup, or the new activity would start with state left by the
    // previous test.
    resetStaticState();
    activity = Robolectric.buildActivity(Mahjong3.class).setup().get();
    idle();
  }

  /**
   * Idling right after the sign-in starts lets its callbacks run on the main looper before the
   * test checks anything.
   */
  void signIn() {
    activity.mHelper.beginUserInitiatedSignIn();
    idle();
  }

  @Test
  public void startsWithTheGlViewOnScreenAndGivesTheVersion() {
    assertSame(activity, Mahjong3.getActivity());
    List<Cocos2dxGLSurfaceView> glViews = findViews(activity.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class, new ArrayList<>());
    // The GL view must be attached to the window, not merely created.
    assertTrue(glViews.get(0).isAttachedToWindow());
    assertEquals("1.121", Mahjong3.javaGetVersion());
  }

  @Test
  public void bannerShowsAtTheBottomAndTellsTheNativeSideOnceLoaded() {
    // Turns the six-unit banner off so that javaStartAd uses the activity's own banner.
    AdsHelperBase.setIsBannerAds6(false, activity);
    Mahjong3.javaStartAd();
    List<AdView> banners = findViews(activity.getWindow().getDecorView(), AdView.class, new ArrayList<>());
    assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banners.get(0).getLayoutParams()).gravity);
    int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(activity);
    // Before the ad loads, javaGetAdHeight gives the banner's share as an integer percentage:
    // smart banner height times 100 over the display's widthPixels, so 50 px over 320 gives 15.
    int screenHeight = Mahjong3.getDisplayMetrics(activity).widthPixels;
    assertEquals(bannerHeight * 100 / screenHeight, Mahjong3.javaGetAdHeight());

    // Once idle delivers the load, the height drops to 0 and cppAdsShowed gets the float ratio,
    // for 50 over 320 that is 0.15625.
    idle();
    assertEquals(0, Mahjong3.javaGetAdHeight());
    assertTrue(NativeCalls.calls().contains("cppAdsShowed(" + (float) bannerHeight / (float) screenHeight + ")"));

    // A second javaStartAd after the banner is shown adds no second AdView.
    Mahjong3.javaStartAd();
    idle();
    assertEquals(1, findViews(activity.getWindow().getDecorView(), AdView.class, new ArrayList<>()).size());
  }

  @Test
  public void linksPromoAndRatingOpenAViewActivity() {
    // The query argument is percent-encoded, with its space as %20, and appended to the base; the
    // promo and rating links are opened as given.
    Mahjong3.javaOpenUrl("https://example.com/find?q=", "a b");
    assertViewOf("https://example.com/find?q=a%20b");
    Mahjong3.javaOpenPromo("market://details?id=com.galsatix.mahjong");
    assertViewOf("market://details?id=com.galsatix.mahjong");
    Mahjong3.javaCallRateGame();
    assertViewOf("market://details?id=com.galsatix.mahjong3.google.free");
  }

  /**
   * Each call takes the next started activity off the queue, so the checks must follow the order
   * in which the links were opened.
   */
  void assertViewOf(String url) {
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(url, started.getDataString());
  }

  @Test
  public void scoresGoToTheBestScoresLeaderboardOnlyWhenSignedIn() {
    // This first send comes before sign-in and produces no Games log.
    Mahjong3.javaSendLeaderboards(0, 90);
    signIn();
    Mahjong3.javaSendLeaderboards(0, 90);
    Mahjong3.javaSendLeaderboards(3, 90);

    // The score is multiplied by 1000 when submitted, so 90 becomes 90000; index 3 has no
    // leaderboard id and is logged as failed.
    assertEquals(Arrays.asList("submitScore YOUR_LEADERBOARD_BEST_SCORES_ID 90000"), logs("Games"));
    assertTrue(logs(Mahjong3.TAG).contains("sendLeaderboards failed id"));
  }

  @Test
  public void screensOpenOnceSignedInAndTheFirstSignInIsReported() {
    // The first call starts a sign-in, and the screen opens only after idle lets it finish, with
    // request code 1001; once signed in, achievements open at once with 1002.
    Mahjong3.javaShowLeaderboards();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    idle();
    IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Games.ACTION_SHOW_LEADERBOARDS, leaderboards.intent.getAction());
    assertEquals(1001, leaderboards.requestCode);

    Mahjong3.javaShowAchievements();
    IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());
    assertEquals(1002, achievements.requestCode);

    // The first sign-in is reported both to the native side and as an onSignInSucceeded analytics
    // event.
    assertTrue(NativeCalls.calls().contains("cppGameCircleInited()"));
    assertTrue(logs("GAV2").contains("Mahjong 3 event: onSignInSucceeded, null, null, 0"));
  }

  @Test
  public void aFailedSignInDropsThePendingScreen() {
    // Without network, the sign-in started by javaShowAchievements fails; a later successful
    // sign-in must not open the screen that was waiting for it.
    setNetwork(activity, false);
    Mahjong3.javaShowAchievements();
    idle();
    setNetwork(activity, true);
    signIn();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void achievementsUnlockByTheirIndexWhenSignedIn() {
    signIn();
    Mahjong3.javaUnlockAchievement(4);
    assertEquals(Arrays.asList("unlock YOUR_ACHIEVEMENT_FASTER_THAN_LIGHT_ID"), logs("Games"));
  }

  @Test
  public void eventsAndUncaughtExceptionsReachAnalyticsAndThenThePreviousHandler() {
    List<Throwable> previous = new ArrayList<>();
    // The second activity is built after this handler is installed, so the app's handler wraps it
    // and forwards the same Throwable to it after logging.
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> previous.add(ex));
    Robolectric.buildActivity(Mahjong3.class).setup();
    Mahjong3.javaLogEventParam0("level", "easy", "won", 3);
    RuntimeException boom = new RuntimeException("boom");
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
    assertEquals(Arrays.asList(boom), previous);

    List<String> hits = logs("GAV2");
    assertTrue(hits.contains("Mahjong 3 event: level, easy, won, 3"));
    // Only the prefix is matched because the rest of this hit is not fixed by the test.
    assertTrue(hits.stream().anyMatch(hit -> hit.startsWith("Mahjong 3 event: uncaughtException, boom, ")));
    assertTrue(hits.contains("Mahjong 3 exception: boom, fatal=true"));
  }

  @Test
  public void theOtherVersionSendsScoresAndAchievementsToTheirOwnIds() {
    // The google.free activity has its own achievement ids, where index 0 unlocks
    // CHALLENGE_ACCEPTED; its score of 5 is still sent as 5000.
    Robolectric.buildActivity(com.galsatix.mahjong3.google.free.Mahjong3.class).setup();
    com.galsatix.mahjong3.google.free.Mahjong3.javaShowLeaderboards();
    idle();
    com.galsatix.mahjong3.google.free.Mahjong3.javaSendLeaderboards(0, 5);
    com.galsatix.mahjong3.google.free.Mahjong3.javaUnlockAchievement(0);
    assertEquals(Arrays.asList("submitScore YOUR_LEADERBOARD_BEST_SCORES_ID 5000",
        "unlock YOUR_ACHIEVEMENT_CHALLENGE_ACCEPTED_ID"), logs("Games"));
  }

  @Test
  public void remoteConfigLoadsAtStartAndTheRewardedVideoIsHeld() {
    // Remote config loads during setup, and its values are in force: six-unit banner on, initial
    // offset 2, and a rewarded video loaded and held.
    assertTrue(FirebaseHelper.FirebaseRemoteConfigLoaded);
    assertTrue(AdsHelperBase.IsBannerAds6(activity));
    assertEquals(2, activity.banner_ads6_initial_offset());
    assertTrue(activity.videoLoaded);
    assertTrue(activity.rewardedAd != null);
  }

  /**
   * Keeps only the cppUpdatePromo calls and returns the latest one, or null if none has arrived
   * yet.
   */
  static String lastPromo() {
    List<String> calls = NativeCalls.calls();
    calls.removeIf(call -> !call.startsWith("cppUpdatePromo("));
    return calls.isEmpty() ? null : calls.get(calls.size() - 1);
  }

  @Test
  public void promoReachesTheNativeSideAndAnInstalledGameGivesWayToTheNext() throws Exception {
    // The first promo is Mahjong 2; once its package is installed, a fresh activity skips it and
    // promotes the next game.
    waitFor(() -> "cppUpdatePromo(market://details?id=com.galsatix.mahjong2.free, Mahjong 2)".equals(lastPromo()));

    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.galsatix.mahjong2.free";
    shadowOf(activity.getPackageManager()).installPackage(installed);
    // Clearing here lets lastPromo see only the second activity's updates.
    NativeCalls.clear();
    Robolectric.buildActivity(Mahjong3.class).setup();
    waitFor(() -> "cppUpdatePromo(market://details?id=com.galsatix.mahjong, Mahjong)".equals(lastPromo()));
    // The short sleep and idle check that no later update brings the installed game back.
    Thread.sleep(100);
    idle();
    assertEquals("cppUpdatePromo(market://details?id=com.galsatix.mahjong, Mahjong)", lastPromo());
  }
}
