package net.lanrevio.akinator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.gameserver.GameServer;

/** Shared by the tests: the stand-in game server on the port of strings.xml, waiting, screen hand-over. */
final class TestSupport {
	static final int PORT = 8765;
	private static GameServer server;
	private static boolean captchaOn;

	private TestSupport() {}

	/** The stand-in server (without captcha), started when none runs. */
	static synchronized GameServer server() {
		return server(false);
	}

	/** Restarts the server when the captcha setting must change. */
	static synchronized GameServer server(boolean captcha) {
		if (server != null && captchaOn != captcha) {
			server.stop();
			server = null;
		}
		if (server == null) {
			try {
				server = GameServer.start(PORT, captcha);
			} catch (java.io.UncheckedIOException inUse) {
				// Another Robolectric sandbox of this JVM (StartApp's graphics mode) runs it already.
				return null;
			}
			captchaOn = captcha;
		}
		return server;
	}

	/** A new server with only the data file's characters, so that no test sees what another taught it. */
	static synchronized GameServer freshServer() {
		stopServer();
		return server();
	}

	/** Stops the server (to see the app without it); the next server() call starts it again. */
	static synchronized void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Runs the main looper until the condition holds (the screens post from worker threads). */
	static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** The next activity started by the app, or null. */
	static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start the given screen and opens it as the system would. */
	static <T extends Activity> T open(final Class<T> screen) {
		final Intent[] found = new Intent[1];
		waitFor(screen.getSimpleName() + " to be started", new Callable<Boolean>() {
			public Boolean call() {
				Intent next;
				while ((next = nextStarted()) != null)
					if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
						found[0] = next;
						return true;
					}
				return false;
			}
		});
		assertNotNull(found[0]);
		return Robolectric.buildActivity(screen, found[0]).setup().get();
	}
}
