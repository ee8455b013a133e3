/*
 * Parses leaderboard entries from the server's JSON: each object gives a player's key, name and
 * score, and an optional place.
 */
package com.galsatix.ratings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {
	public String googleApi;
	public String name;
	public int score;
	public int place;


	public static Card getCardFromJSON(JSONObject object) throws JSONException {
		Card c = new Card();
		c.googleApi = object.getString("google_api");
		c.name = object.getString("name");
		c.score = object.getInt("score");
		// A missing or non-integer "place" leaves -1, the same marker empty() uses, while the
		// other three keys are required and throw.
		try {
			c.place = object.getInt("place");
		} catch (JSONException err) {
			c.place = -1;
		}
		return c;
	}

	public static List<Card> getCardFromArray(JSONArray array) throws JSONException {
		List<Card> cards = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			cards.add(getCardFromJSON(array.getJSONObject(i)));
		}
		return cards;
	}

	public static Card empty() {
		Card r = new Card();
		r.name = "empty";
		r.place = -1;
		return r;
	}
}
