/*
 * Holds one rank band from the server, its index with inclusive minimum and maximum scores, and
 * builds a list of them from a JSON array whose objects carry "index", "min" and "max".
 */
package com.galsatix.ratings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rank {
	public int rank;
	public int minScore;
	public int maxScore;

	public Rank() {
	}

	public Rank(int rank, int minScore, int maxScore) {
		this.rank = rank;
		this.minScore = minScore;
		this.maxScore = maxScore;
	}

	public static Rank getRankFromJSON(JSONObject object) throws JSONException {
		Rank r = new Rank();
		r.rank = object.getInt("index");
		r.minScore = object.getInt("min");
		r.maxScore = object.getInt("max");
		return r;
	}

	public static List<Rank> getRankFromArray(JSONArray array) throws JSONException {
		List<Rank> ranks = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			ranks.add(getRankFromJSON(array.getJSONObject(i)));
		}
		return ranks;
	}
}
