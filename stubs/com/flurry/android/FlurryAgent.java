/*
 * Stand-in of the Flurry analytics agent: the same static calls the app makes, recorded in
 * memory only (the events and the number of open sessions). It sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

	private static final List<String> events = new ArrayList<String>();
	private static int openSessions = 0;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}

	public static synchronized void onEvent(String eventId) {
		events.add(eventId);
	}

	/** The events recorded so far, oldest first (a copy). */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(events);
	}

	/** Sessions started and not yet ended. */
	public static synchronized int getOpenSessions() {
		return openSessions;
	}

	/** Forgets everything recorded (for a new run). */
	public static synchronized void reset() {
		events.clear();
		openSessions = 0;
	}
}
