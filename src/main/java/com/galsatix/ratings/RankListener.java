package com.galsatix.ratings;

/**
 * Result of loading the rank table. Either method may be called on a background thread.
 */
public interface RankListener {
	void onSeccess();

	void onFailure();
}
