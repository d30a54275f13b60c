/*
 * Stand-in of the Capptain analytics agent: sendSessionEvent only records the event name in
 * memory. It sends nothing anywhere.
 */
package com.ubikod.capptain.android.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class CapptainAgent {

	private static final CapptainAgent instance = new CapptainAgent();
	private static final List<String> sessionEvents = new ArrayList<String>();

	private CapptainAgent() {
	}

	public static CapptainAgent getInstance() {
		return instance;
	}

	public void sendSessionEvent(String name, Bundle extras) {
		synchronized (sessionEvents) {
			sessionEvents.add(name);
		}
	}

	/** The event names recorded so far, oldest first (a copy). */
	public static List<String> getSessionEvents() {
		synchronized (sessionEvents) {
			return new ArrayList<String>(sessionEvents);
		}
	}

	/** Forgets the recorded events (for a new run). */
	public static void reset() {
		synchronized (sessionEvents) {
			sessionEvents.clear();
		}
	}
}
