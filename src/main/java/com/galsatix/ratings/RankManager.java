/*
 * Fetches the rank table with id 1 from the ratings server on a one-shot Timer thread, keeps it as
 * a JSONArray and maps a score to its band. getRanks must succeed, or the constructor be given a
 * valid JSON array string, before getRank can return anything; the listener runs on the timer
 * thread.
 */
package com.galsatix.ratings;

import android.util.Log;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RankManager {
	public final static int id = 1;
	private RankListener mListener;
	private JSONArray mResponse;

	public RankManager() {
		mResponse = null;
	}

	/**
	 * Unparseable text leaves mResponse null, so getRank returns null.
	 */
	public RankManager(String response) {
		try {
			mResponse = new JSONArray(response);
		} catch (JSONException err) {
			mResponse = null;
		}
	}

	private URI getRankURI(int id) {
		return URI.create(MyLeaderBoard.ROOT_URL + "leaders/rank/get/" + Integer.toString(id));
	}

	public void getRanks(RankListener listener) {
		mListener = listener;
		get();
	}

	private void get() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(new HttpGet(getRankURI(id)));
					HttpEntity resEntity = response.getEntity();
					// A 200 with a body still fails if the body is not a JSON array; in that case
					// setResponse keeps the earlier array.
					if (resEntity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
							&& setResponse(EntityUtils.toString(resEntity))) {
						mListener.onSeccess();
					} else {
						Log.d("Rank", "Error request");
						mListener.onFailure();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onFailure();
				}
			}
		}, 0);

	}

	private boolean setResponse(String response) {
		try {
			mResponse = new JSONArray(response);
			return true;
		} catch (JSONException e) {
			Log.d("Rank", "Error at setResponse parse");
			return false;
		}
	}

	public JSONArray getResponse() {
		return mResponse;
	}

	/**
	 * Re-parses the array on each call and returns the first band whose inclusive range holds the
	 * score; for bands 0–99 and 100–199, a score of 100 falls in the second. It returns null when
	 * nothing is loaded, an object lacks a key, or no band fits.
	 */
	public Rank getRank(int score) {
		List<Rank> array;
		if (mResponse == null)
			return null;
		try {
			array = Rank.getRankFromArray(mResponse);
		} catch (JSONException e) {
			return null;
		}
		for (int i = 0; i < array.size(); i++) {
			if (score >= array.get(i).minScore && score <= array.get(i).maxScore) {
				Log.d("Rank", Integer.toString(array.get(i).rank));
				return array.get(i);
			}

		}
		return null;
	}

}
