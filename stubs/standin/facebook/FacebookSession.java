/*
 * Stand-in of the Facebook sign-in and feed, NOT the real service: login succeeds at once
 * without any network, and a post is only kept in memory (getPosts()) for a run to read.
 * Posting is refused while not logged in. reset() brings it back to the logged-out state.
 */
package standin.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class FacebookSession {

	/** Told the outcome of a login or a post. */
	public interface Callback {
		void onComplete(boolean success);
	}

	private static boolean loggedIn = false;
	private static final List<String> posts = new ArrayList<String>();

	private FacebookSession() {
	}

	/** Logs in at once and calls back with success. */
	public static void login(Activity activity, Callback callback) {
		synchronized (FacebookSession.class) {
			loggedIn = true;
		}
		if (callback != null)
			callback.onComplete(true);
	}

	public static synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	/** Keeps the message as a feed post and calls back with true; false when not logged in. */
	public static void postToFeed(String message, Callback callback) {
		boolean ok;
		synchronized (FacebookSession.class) {
			ok = loggedIn;
			if (ok)
				posts.add(message);
		}
		if (callback != null)
			callback.onComplete(ok);
	}

	/** The posts made so far, oldest first (a copy). */
	public static synchronized List<String> getPosts() {
		return new ArrayList<String>(posts);
	}

	/** Logs out and forgets the posts (for a new run). */
	public static synchronized void reset() {
		loggedIn = false;
		posts.clear();
	}
}
