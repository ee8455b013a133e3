/*
 * Robolectric tests of ad unit rotation: the six-unit banner queue and the rating it stores, the
 * rewarded video rounds, network loss and connectivity broadcasts, console config flags, and paid
 * event logging. The call timeouts are static fields, shortened before each test so that real
 * sleeps of a few hundred milliseconds pass them, and set back to their defaults afterwards.
 * Rotation is seen through the banner's ad unit id, the Ads6CurrentRating preference and the
 * rewarded logs under tag mahjong3_rv3.
 */
package com.galsatix.mahjong3.ads;

import static com.galsatix.mahjong3.Mahjong3Test.findViews;
import static com.galsatix.mahjong3.Mahjong3Test.idle;
import static com.galsatix.mahjong3.Mahjong3Test.logs;
import static com.galsatix.mahjong3.Mahjong3Test.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import cocos2dcpp.NativeCalls;
import com.galsatix.mahjong3.FirebaseHelper;
import com.galsatix.mahjong3.Mahjong3;
import com.galsatix.mahjong3.Mahjong3Test;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsRotationTest {
  Mahjong3 activity;

  @Before
  public void shortTimeouts() throws Exception {
    Mahjong3Test.resetStaticState();
    // The fields are static, so they are reset here, or values from earlier tests would carry
    // over.
    AdsNHelper.lastCall = 0;
    AdsNHelper.CALL_TIMEOUT = 300;
    Ads3RewardedAd.CALL_TIMEOUT = 200;
  }

  @After
  public void defaultTimeouts() {
    // These are the defaults that the other test classes run with: 2500 ms for banners and 60000
    // ms for rewarded calls.
    AdsNHelper.CALL_TIMEOUT = 2500;
    Ads3RewardedAd.CALL_TIMEOUT = 60000;
  }

  void start() {
    activity = Robolectric.buildActivity(Mahjong3.class).setup().get();
    idle();
  }

  /**
   * Exactly one AdView is required, since a rotation replaces the banner instead of adding
   * another.
   */
  String bannerUnit() {
    List<AdView> banners = findViews(activity.getWindow().getDecorView(), AdView.class, new ArrayList<>());
    assertEquals(1, banners.size());
    return banners.get(0).getAdUnitId();
  }

  static List<String> rewardedLogs(String prefix) {
    return logs("mahjong3_rv3").stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
  }

  /**
   * Sleeps in real time, then idles so that the work that became due or was posted from other
   * threads runs.
   */
  static void waitAndIdle(long millis) throws InterruptedException {
    Thread.sleep(millis);
    idle();
  }

  @Test
  public void sixUnitBannerStartsAtTheConfiguredUnitAndAFirstTryLoadLowersTheRating() {
    start();
    Mahjong3.javaStartAd();
    idle();

    // With no stored rating the queue starts at unit 4, and a load that succeeds on the first try
    // brings the stored rating to 1.
    assertEquals("YOUR_BANNER_AD_UNIT_ID_4", bannerUnit());
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Ads6Helper.Ads6CurrentRating, -1));
    assertEquals(0, Mahjong3.javaGetAdHeight());
    assertTrue(NativeCalls.calls().stream().anyMatch(call -> call.startsWith("cppAdsShowed(")));
  }

  @Test
  public void failedUnitsFallBackNoSoonerThanCallTimeoutAndAnExhaustedQueueRaisesTheRating() throws Exception {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // A stored rating of 1 starts the queue at unit 5; without network every load fails.
    preferences.edit().putInt(Ads6Helper.Ads6CurrentRating, 1).commit();
    start();
    setNetwork(activity, false);
    Mahjong3.javaStartAd();
    idle();
    assertEquals("YOUR_BANNER_AD_UNIT_ID_5", bannerUnit());

    // At 150 ms unit 5 is still shown because the fallback waits for CALL_TIMEOUT, 300 ms; by 400
    // ms the queue is on unit 4, and by 800 ms on the last unit, with the rating raised to 2.
    waitAndIdle(150);
    assertEquals("YOUR_BANNER_AD_UNIT_ID_5", bannerUnit());
    waitAndIdle(250);
    assertEquals("YOUR_BANNER_AD_UNIT_ID_4", bannerUnit());
    waitAndIdle(400);
    assertEquals("YANDEX_BANNER_ID", bannerUnit());
    assertEquals(2, preferences.getInt(Ads6Helper.Ads6CurrentRating, -1));
    // Nothing loaded, so the native side never heard of a shown banner.
    assertTrue(NativeCalls.calls().stream().noneMatch(call -> call.startsWith("cppAdsShowed(")));
  }

  @Test
  public void withoutNetworkTheConfigFailsAndTheRewardedRoundRetriesPerCallTimeout() throws Exception {
    // With no network at startup, remote config fails and one rewarded round asks units S3, S2 and
    // S1 in that order.
    setNetwork(RuntimeEnvironment.getApplication(), false);
    start();

    assertTrue(FirebaseHelper.FirebaseRemoteConfigFailed);
    assertEquals(List.of("adRequest: S3, YOUR_REWARDED_AD_UNIT_ID_3", "adRequest: S2, YOUR_REWARDED_AD_UNIT_ID_2",
        "adRequest: S1, YOUR_REWARDED_AD_UNIT_ID_1"), rewardedLogs("adRequest"));
    // 250 ms is past the 200 ms CALL_TIMEOUT, so a fourth request starts; once the network is
    // back, a later round loads the video.
    waitAndIdle(250);
    assertEquals(4, rewardedLogs("adRequest").size());

    setNetwork(activity, true);
    waitAndIdle(250);
    assertTrue(activity.videoLoaded);
  }

  @Test
  public void aConnectivityBroadcastReloadsTheRewardedVideoOnlyWhenConnected() throws Exception {
    setNetwork(RuntimeEnvironment.getApplication(), false);
    start();
    // A broadcast while disconnected starts no new call request, so the count stays at the single
    // one from startup.
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitAndIdle(100);
    assertEquals(1, rewardedLogs("callRequest").size());

    setNetwork(activity, true);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Two rounds of sleep and idle give the new request and its result time to come back through
    // the looper; remote config is still not loaded afterwards.
    waitAndIdle(100);
    waitAndIdle(100);
    assertEquals(2, rewardedLogs("callRequest").size());
    assertTrue(activity.videoLoaded);
    assertFalse(FirebaseHelper.FirebaseRemoteConfigLoaded);
  }

  @Test
  public void consoleFlagsPickTheSingleRewardedUnitAndTheActivitysOwnBanner() throws Exception {
    File console = File.createTempFile("remote_config", ".properties");
    try (FileWriter out = new FileWriter(console)) {
      // The file named by the remoteconfig.console property sets the flags: a single rewarded
      // unit, and javaStartAd using the activity's own banner unit; resetStaticState clears the
      // property for later tests.
      out.write("show_banner_ads6=false\nads_single_unit_rewarded=true\n");
    }
    System.setProperty("remoteconfig.console", console.getPath());
    start();

    assertTrue(logs("mahjong3_rv3").contains("adRequest: S3, YOUR_REWARDED_AD_UNIT_ID_SINGLE"));
    assertEquals(Boolean.FALSE, AdsHelperBase.IsBannerAds6(activity));
    Mahjong3.javaStartAd();
    assertEquals("YOUR_AD_UNIT_ID", findViews(activity.getWindow().getDecorView(), AdView.class, new ArrayList<>()).get(0).getAdUnitId());
  }

  @Test
  public void aRewardedAdThatFailsToShowIsDroppedAndAnotherIsLoaded() {
    start();
    RewardedAd held = activity.rewardedAd;
    // The callback is taken from the held ad by reflection; an expired-ad error must drop that ad
    // and start a second request, so a different RewardedAd is held afterwards.
    FullScreenContentCallback shown = ReflectionHelpers.getField(held, "fullScreenContentCallback");
    shown.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has expired.", "com.google.android.gms.ads"));
    idle();

    assertEquals(2, rewardedLogs("adRequest").size());
    assertTrue(activity.videoLoaded);
    assertNotSame(held, activity.rewardedAd);
  }

  @Test
  public void aPaidEventOnABannerWithNoLoadedAdIsLoggedWithoutASource() {
    start();
    // Without network the banner never loads, so the paid event is logged with an empty ad_source
    // and the value fields as given.
    setNetwork(activity, false);
    Mahjong3.javaStartAd();
    idle();
    AdView banner = findViews(activity.getWindow().getDecorView(), AdView.class, new ArrayList<>()).get(0);
    OnPaidEventListener paid = ReflectionHelpers.getField(banner, "onPaidEventListener");
    paid.onPaidEvent(new AdValue(1, "USD", 1500));

    assertTrue(logs("FA").contains("paid_ad_impression ad_source= ad_type=banner currency=USD precision=1 value_micros=1500"));
  }
}
