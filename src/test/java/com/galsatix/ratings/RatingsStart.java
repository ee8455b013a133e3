package com.galsatix.ratings;

import static com.galsatix.mahjong3.GameStart.runLooper;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsatix.mahjong3.Mahjong3;
import com.galsatix.mahjong3.google.free.R;
import gameservers.GameServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the ratings screen under Robolectric (see README) as the game starts it, for player p7
 * of leaderboard 1, after nine players have sent their scores to the stand-in server; prints what
 * the app logs and the rows on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingsStart {
  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    GameServers.local();
    Context context = RuntimeEnvironment.getApplication();
    for (int i = 1; i <= 9; i++) {
      Mahjong3.userScore = 1000 - i * 100;
      new MyLeaderBoard(context, 1, "p" + i, "Player " + i).sendMPScore();
    }
    Thread.sleep(1000);
    Intent intent = new Intent(context, RatingsActivity.class).putExtra("google_api", "p7").putExtra("leaderboardId", "1");
    RatingsActivity ratings = Robolectric.buildActivity(RatingsActivity.class, intent).setup().get();
    runLooper(2000);
    LinearLayout rows = ratings.findViewById(R.id.main_layout);
    for (int i = 0; i < rows.getChildCount(); i++) {
      TextView place = rows.getChildAt(i).findViewById(R.id.place);
      TextView name = rows.getChildAt(i).findViewById(R.id.name);
      TextView score = rows.getChildAt(i).findViewById(R.id.score);
      System.out.println("row " + (i + 1) + ": " + (place == null ? "----" : place.getText() + " | " + name.getText() + " | " + score.getText()
          + (RatingsTest.bold(name) ? " (bold)" : "")));
    }
  }
}
