/*
 * Robolectric tests of the ratings client against a local game server: sending scores through
 * MyLeaderBoard, the rows on the ratings screen, initRating's choice between the server's score,
 * the saved score and 1000 for a new player, pending sync, and rank bands from RankManager. Before
 * each test the server is emptied and set not to fail, and Mahjong3.userScore is zeroed. Results
 * come back on background threads, so the tests wait on a CountDownLatch released by the listener
 * or poll with waitFor. The saved score and the needSync flag live in the RANK_PREF_NAME
 * preferences.
 */
package com.galsatix.ratings;

import static com.galsatix.mahjong3.Mahjong3Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsatix.mahjong3.Mahjong3;
import com.galsatix.mahjong3.Mahjong3Test;
import com.galsatix.mahjong3.google.free.R;
import gameservers.GameServers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingsTest {
  GameServers servers;
  Context context = RuntimeEnvironment.getApplication();
  SharedPreferences rankPreferences = context.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE);

  @Before
  public void emptyServers() throws Exception {
    Mahjong3Test.resetStaticState();
    // The returned handle is the one used later for clear, setFailing, card, stop and start.
    servers = GameServers.local();
    servers.clear();
    servers.setFailing(false);
    Mahjong3.userScore = 0;
  }

  /** Sends a player's score as the game does. */
  void send(String googleApi, String name, int score) throws InterruptedException {
    // Only onSeccess releases the latch, so a failed send makes the assertion fail after 5 seconds
    // instead of hanging.
    final CountDownLatch sent = new CountDownLatch(1);
    new MyLeaderBoard(context, 1, googleApi, name).updateScore(score, new LeaderBoardListener() {
      public void onSeccess() { sent.countDown(); }
      public void onFailure() { }
    });
    assertTrue(sent.await(5, TimeUnit.SECONDS));
  }

  /**
   * Gives -1 when the server has no card for the player; a card without a score becomes an
   * AssertionError.
   */
  int serverScore(String googleApi) {
    try {
      JSONObject card = servers.card(1, googleApi);
      return card == null ? -1 : card.getInt("score");
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }

  RatingsActivity openRatings(String googleApi) {
    Intent intent = new Intent(context, RatingsActivity.class)
        .putExtra("google_api", googleApi).putExtra("leaderboardId", "1");
    return Robolectric.buildActivity(RatingsActivity.class, intent).setup().get();
  }

  /**
   * Joins place, name and score with spaces; a row without these views throws, so callers skip the
   * separator row.
   */
  static String row(View row) {
    return ((TextView) row.findViewById(R.id.place)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText()
        + " " + ((TextView) row.findViewById(R.id.score)).getText();
  }

  /**
   * A null typeface counts as not bold.
   */
  static boolean bold(TextView text) {
    return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
  }

  @Test
  public void ratingsScreenShowsTheTopFiveAndThePlayerInBoldBetweenNeighbours() throws Exception {
    // Nine players score from 900 down to 100, so p7 with 300 is seventh.
    for (int i = 1; i <= 9; i++) send("p" + i, "Player " + i, 1000 - i * 100);
    RatingsActivity ratings = openRatings("p7");
    LinearLayout rows = ratings.findViewById(R.id.main_layout);
    waitFor(() -> rows.getChildCount() == 9);

    for (int i = 1; i <= 5; i++) assertEquals(i + " Player " + i + " " + (1000 - i * 100), row(rows.getChildAt(i - 1)));
    // Child 5 is the separator, so the player's neighbours start at child 6.
    assertEquals("6 Player 6 400", row(rows.getChildAt(6)));
    assertEquals("7 Player 7 300", row(rows.getChildAt(7)));
    assertEquals("8 Player 8 200", row(rows.getChildAt(8)));
    assertTrue(bold(rows.getChildAt(7).findViewById(R.id.name)));
    assertFalse(bold(rows.getChildAt(6).findViewById(R.id.name)));
  }

  @Test
  public void aPlayerNotOnTheBoardSeesOnlyTheTopRows() throws Exception {
    for (int i = 1; i <= 3; i++) send("p" + i, "Player " + i, 1000 - i * 100);
    RatingsActivity ratings = openRatings("newcomer");
    LinearLayout rows = ratings.findViewById(R.id.main_layout);
    // Waiting for the dialog to close tells the test that loading has ended without relying on a
    // row count.
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

    assertEquals(6, rows.getChildCount());
    assertEquals("3 Player 3 700", row(rows.getChildAt(2)));
    // Ranks with no player show the name empty with a blank place and score.
    assertEquals(" empty ", row(rows.getChildAt(4)));
  }

  @Test
  public void aFailingServerLeavesTheRatingsScreenEmpty() throws Exception {
    send("p1", "Player 1", 900);
    servers.setFailing(true);
    RatingsActivity ratings = openRatings("p1");
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    // A failed load leaves no rows and does not close the screen.
    assertEquals(0, ((LinearLayout) ratings.findViewById(R.id.main_layout)).getChildCount());
    assertFalse(ratings.isFinishing());
  }

  @Test
  public void initRatingTakesTheServersScoreAndGivesANewPlayer1000() throws Exception {
    send("p1", "Player 1", 1500);
    new MyLeaderBoard(context, 1, "p1", "Player 1").initRating();
    // A player on the server gets its score, 1500; a player without a card gets 1000, which is
    // also posted to the server.
    waitFor(() -> Mahjong3.userScore == 1500);

    new MyLeaderBoard(context, 1, "p2", "Player 2").initRating();
    waitFor(() -> Mahjong3.userScore == 1000);
    waitFor(() -> serverScore("p2") == 1000);
  }

  @Test
  public void initRatingFallsBackToTheSavedScoreAndSendsAPendingSync() throws Exception {
    send("p1", "Player 1", 1500);
    rankPreferences.edit().putInt("score", 1300).commit();
    // The port is saved so the server can be restarted on it in finally, where the following steps
    // and tests expect it.
    int port = servers.port();
    servers.stop();
    try {
      new MyLeaderBoard(context, 1, "p1", "Player 1").initRating();
      waitFor(() -> Mahjong3.userScore == 1300);
    } finally {
      servers.start(port);
    }

    // With needSync set, the saved 1400 replaces the server's 1500, and the flag is cleared once
    // it is sent.
    rankPreferences.edit().putInt("score", 1400).putBoolean("needSync", true).commit();
    new MyLeaderBoard(context, 1, "p1", "Player 1").initRating();
    waitFor(() -> serverScore("p1") == 1400);
    assertEquals(1400, Mahjong3.userScore);
    waitFor(() -> !rankPreferences.getBoolean("needSync", true));
  }

  @Test
  public void sendMPScoreSavesAndPostsTheScoreWhichTheServerRanks() throws Exception {
    send("p1", "Player 1", 1500);
    Mahjong3.userScore = 1700;
    // sendMPScore saves userScore to preferences before returning and then posts it; the server
    // ranks 1700 above 1500, so p2 is first and p1 second.
    new MyLeaderBoard(context, 1, "p2", "Player 2").sendMPScore();
    assertEquals(1700, rankPreferences.getInt("score", 0));
    waitFor(() -> serverScore("p2") == 1700);
    assertEquals(1, servers.card(1, "p2").getInt("place"));
    assertEquals(2, servers.card(1, "p1").getInt("place"));
  }

  /** Loads the rank bands and returns the manager once the listener has been told the outcome. */
  RankManager loadRanks(boolean expectSuccess) throws InterruptedException {
    // Each listener method releases the latch only for the expected outcome, so the other outcome
    // makes the assertion fail after 5 seconds.
    final CountDownLatch told = new CountDownLatch(1);
    RankManager ranks = new RankManager();
    ranks.getRanks(new RankListener() {
      public void onSeccess() { if (expectSuccess) told.countDown(); }
      public void onFailure() { if (!expectSuccess) told.countDown(); }
    });
    assertTrue(told.await(5, TimeUnit.SECONDS));
    return ranks;
  }

  @Test
  public void rankOfAScoreIsTheBandHoldingItAndNoneOutsideTheBandsOrAfterAFailedLoad() throws Exception {
    RankManager ranks = loadRanks(true);
    // 1250 lies in the band of rank 3 starting at 1200; -5 is below every band, and after a failed
    // load no score has a rank.
    Rank rank = ranks.getRank(1250);
    assertEquals(3, rank.rank);
    assertEquals(1200, rank.minScore);
    assertNull(ranks.getRank(-5));

    servers.setFailing(true);
    assertNull(loadRanks(false).getRank(1250));
  }
}
