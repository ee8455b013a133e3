package com.galsatix.ratings;

/**
 * Result of a request to the ratings server. Either method may be called on a background thread.
 */
public interface LeaderBoardListener {
	void onSeccess();

	void onFailure();
}
