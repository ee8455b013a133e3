package com.galsatix.mahjong3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameservers.GameServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start under Robolectric (see README), against the stand-in of the game's servers: builds the launcher activity through create, start
 * and resume, runs its main looper and prints what the app logs; then it makes the calls that the
 * native game makes from its menu. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
  public static void runLooper(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    GameServers.local();
    Robolectric.buildActivity(Mahjong3.class).setup();
    runLooper(2000);
    System.out.println("javaGetVersion() = " + Mahjong3.javaGetVersion());
    Mahjong3.javaStartAd();
    System.out.println("javaGetAdHeight() = " + Mahjong3.javaGetAdHeight());
    runLooper(1000);
    System.out.println("javaGetAdHeight() = " + Mahjong3.javaGetAdHeight());
    Mahjong3.javaShowLeaderboards();
    runLooper(500);
    Mahjong3.javaSendLeaderboards(0, 120);
    Mahjong3.javaUnlockAchievement(0);
    Mahjong3.javaLogEventParam0("menu", "start", "", 0);
    runLooper(500);
  }
}
