/*
 * Talks to the ratings server for one leaderboard and one player: it fetches the leader list,
 * fetches the player's score and posts a new score, each as a one-shot Timer task so the HTTP call
 * runs off the caller's thread. Results come back through a LeaderBoardListener called on that
 * timer thread. The raw body of the last successful GET is kept in mResponse for obtainLeaderCards
 * and obtainScore to parse. initRating loads the server score into Mahjong3.userScore, falls back
 * to the saved preference score on failure, and uploads a saved score when "needSync" is set.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galsatix.mahjong3.Mahjong3;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLeaderBoard {

	final static String TAG = "LeaderBoard";
	final static int defaultScore = 1000;
	/**
	 * The server root can be overridden by the "ratings.root_url" system property; every path is
	 * appended to it directly, so it needs its trailing slash.
	 */
	static final String ROOT_URL = System.getProperty("ratings.root_url", "http://203.0.113.10/");
	private int mLeaderBoardId;
	private String mGoogleName;
	private int mScore;
	Context mContext;
	private String mGoogleApiKey;
	/**
	 * Holds the listener of the most recent call; the load tasks read it when they finish, while
	 * sendScore takes its own copy.
	 */
	LeaderBoardListener mListener;
	private String mResponse;

	public MyLeaderBoard(Context context, int leaderBoard, String googleApi, String googleName) {
		mContext = context;
		mGoogleApiKey = googleApi;
		mLeaderBoardId = leaderBoard;
		mGoogleName = googleName;
		mResponse = "";
	}

	private URI getLeadersURI() {
		return URI.create(ROOT_URL + "leaders/all/leaderboard=" + mLeaderBoardId + "/user=" + mGoogleApiKey + "/");
	}

	private URI getScoreURI() {
		return URI.create(ROOT_URL + "leaders/score/leaderboard=" + mLeaderBoardId + "/user=" + mGoogleApiKey + "/");
	}

	private URI getSetScoreURI() {
		return URI.create(ROOT_URL + "leaders/score/set/");
	}

	public void getLeaderBoard(LeaderBoardListener listener) {
		mListener = listener;
		Log.d(TAG, "Try load LeaderBoard");
		loadLeaderBoard();
	}

	public void init(LeaderBoardListener listener) {
		mListener = listener;
		loadScore();
	}

	public void updateScore(final int score, LeaderBoardListener listener) {
		mListener = listener;
		sendScore(score);
	}

	void loadLeaderBoard() {
		// Delay 0 runs the task at once on the Timer's own thread; cancelling the timer inside run
		// lets this task finish and then ends that thread, so each request uses one thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet(getLeadersURI());
					Log.i(TAG, "url:" + getLeadersURI().toURL());
					request.setHeader("Content-Type", "application/json;charset=utf-8");
					HttpResponse response = client.execute(new HttpGet(getLeadersURI()));
					HttpEntity resEntity = response.getEntity();
					// Only a 200 with a body counts as success; the body is stored before
					// onSeccess so the listener can call obtainLeaderCards straight away.
					if (resEntity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						setResponse(EntityUtils.toString(resEntity));
						mListener.onSeccess();
					} else {
						Log.d(TAG, "Sorry, Leaderboard unavailable");
						mListener.onFailure();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onFailure();
				}
			}
		}, 0);
	}

	void loadScore() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(new HttpGet(getScoreURI()));
					HttpEntity resEntity = response.getEntity();
					// Three outcomes: 200 parses the player's card, 404 means the server has no
					// score yet so the default is used and posted, and any other status is a
					// failure.
					if (resEntity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						setResponse(EntityUtils.toString(resEntity));
						obtainScore();
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						obtainDefaultScore();
					} else {
						Log.d(TAG, "Error request");
						mListener.onFailure();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onFailure();
				}
			}
		}, 0);
	}

	private void sendScore(final int score) {
		// Each request keeps its own listener, so overlapping requests report to their own callers.
		final LeaderBoardListener listener = mListener;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				HttpClient httpClient;
				HttpPost post;
				try {
					httpClient = new DefaultHttpClient();
					post = new HttpPost(getSetScoreURI());
					JSONObject json = new JSONObject();
					String googleApi = getGoogleApi();
					String googleName = getGoogleName();

					json.put("google_api", googleApi);
					json.put("name", googleName);
					json.put("leaderboard", mLeaderBoardId);
					json.put("score", score);

					StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
					se.setContentType("application/json");
					post.setEntity(se);

					HttpResponse httpResponse = httpClient.execute(post);

					// The server answers 201 Created for a stored score; only then is mScore
					// updated, so getScore keeps the last accepted value.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
						setScore(score);
						listener.onSeccess();
					} else {
						Log.d(TAG, "Error request");
						listener.onFailure();
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onFailure();
				}
			}

		}, 0);
	}

	private void setResponse(String rawResponse) {
		mResponse = rawResponse;
	}

	/**
	 * Returns an empty list when mResponse is not a JSON array, for instance before any leader
	 * list has loaded, since mResponse starts as "".
	 */
	public List<Card> obtainLeaderCards() {
		Log.d(TAG, "try to obtain leaders from response");
		List<Card> result = new ArrayList<>();
		try {
			result = Card.getCardFromArray(new JSONArray(mResponse));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void setScore(int score) {
		mScore = score;
	}

	private void obtainScore() {
		try {
			// Only the score of the returned card is used, but the body must hold "google_api",
			// "name" and "score" or the whole load counts as a failure.
			setScore(Card.getCardFromJSON(new JSONObject(mResponse)).score);
			mListener.onSeccess();
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.onFailure();
		}
	}

	/**
	 * Order matters: the current listener is told of success before updateScore replaces mListener
	 * with the logging listener used for the upload. For a new player this reports 1000 and then
	 * posts 1000 to the server.
	 */
	private void obtainDefaultScore() {
		setScore(defaultScore);
		mListener.onSeccess();
		updateScore(mScore, new LeaderBoardListener() {
			@Override
			public void onSeccess() {
				Log.d(TAG, "Default values sended seccessuful");
			}

			@Override
			public void onFailure() {
				Log.d(TAG, "Default values was not sended");
			}
		});
	}

	public int getScore() {
		return mScore;
	}

	private String getGoogleApi() {
		return mGoogleApiKey;
	}

	private String getGoogleName() {
		Log.d(TAG, mGoogleName);
		return mGoogleName;
	}

	public void initRating() {
		init(new LeaderBoardListener() {
			@Override
			public void onSeccess() {
				Log.d(TAG, "InitRatings seccessufull");
				initMPScore();
			}

			@Override
			public void onFailure() {
				Log.d(TAG, "InitRatings failure. Set default");
				loadFromPref();
			}
		});
	}

	/**
	 * Runs on the timer thread after a successful load; the server score is written first and may
	 * then be replaced by checkSync.
	 */
	void initMPScore() {
		Mahjong3.userScore = getScore();
		Log.d(TAG, "MPScore from server = " + Integer.toString(getScore()));
		checkSync();
	}


	void loadFromPref() {
		// With no saved score the default of 1000 is used.
		Mahjong3.userScore = mContext.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE).getInt("score", defaultScore);
	}

	void checkSync() {
		Log.d(TAG, "Check sync");
		final SharedPreferences p = mContext.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE);

		// When a score is waiting, the saved value wins over the one just loaded from the server
		// and is posted.
		if (p.getBoolean("needSync", false)) {
			Mahjong3.userScore = p.getInt("score", defaultScore);
			Log.d(TAG, Integer.toString(Mahjong3.userScore) + " score from pref");
			// The flag is cleared once the server has the score; a failed upload keeps it for the next start.
			updateScore(Mahjong3.userScore, new LeaderBoardListener() {
				@Override
				public void onSeccess() {
					SharedPreferences.Editor editor = p.edit();
					editor.putBoolean("needSync", false);
					editor.commit();
					Log.d(TAG, "needSync write false");
				}

				@Override
				public void onFailure() {
					Log.d(TAG, "Sync score error");
				}
			});
		}
	}

	public void sendMPScore() {
		// The score is saved locally before the upload, so loadFromPref can recover it if the
		// server is unreachable at the next start; this method does not set "needSync".
		SharedPreferences p = mContext.getSharedPreferences("RANK_PREF_NAME", Context.MODE_PRIVATE);
		p.edit().putInt("score", Mahjong3.userScore).apply();
		updateScore(Mahjong3.userScore, new LeaderBoardListener() {
			@Override
			public void onSeccess() {
				Log.d(TAG, "Update score seccessufull");
			}

			@Override
			public void onFailure() {
				Log.d(TAG, "Update score error");
			}
		});
	}
}
