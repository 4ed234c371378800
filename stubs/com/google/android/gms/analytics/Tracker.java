/*
 * Stand-in for the analytics service's Tracker: send writes the hit to the log, nothing else.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Kept for every later hit on this tracker. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("analytics", trackingId + " " + hit + " screen " + screenName);
	}
}
