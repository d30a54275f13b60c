package net.lanrevio.akinator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.lanrevio.akinator.apps.GameApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.gameserver.GameServer;

/** Shared by the tests: the stand-in game server on the port of strings.xml, its data, waiting, screen hand-over. */
final class TestSupport {
	static final int PORT = 8765;
	/** The Game screen's answer buttons, by the code each one sends. */
	static final int[] ANSWER = { R.id.btn_yes, R.id.btn_no, R.id.btn_dont_know, R.id.btn_probably,
			R.id.btn_probably_not };
	private static GameServer server;
	private static boolean captchaOn;
	/** The stand-in's data file: its questions in file order, and each character's answer codes by name. */
	private static List<String> questions;
	private static final Map<String, int[]> characters = new HashMap<String, int[]>();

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
		return started(screen).get();
	}

	/** As open, with the controller that turns the screen (recreate) or takes it away and back. */
	static <T extends Activity> ActivityController<T> started(final Class<T> screen) {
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
		return Robolectric.buildActivity(screen, found[0]).setup();
	}

	/** The questions of the stand-in's data file (characters.txt), numbered from 0 in file order. */
	static synchronized List<String> questions() {
		if (questions == null) {
			List<String> read = new ArrayList<String>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					GameServer.class.getResourceAsStream("characters.txt"), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.split("\\|");
					if (f[0].equals("Q"))
						read.add(f[1]);
					else if (f[0].equals("C"))
						characters.put(f[2], Arrays.stream(f[4].split(",")).mapToInt(Integer::parseInt).toArray());
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			questions = read;
		}
		return questions;
	}

	/** The answer codes of the data file's character, one per question. */
	static int[] answersOf(String name) {
		questions();
		assertNotNull(name + " in characters.txt", characters.get(name));
		return characters.get(name).clone();
	}

	/** Answers each question of the game by its code in codes until the genie can propose. */
	static Proposition answerUntilProposal(Game game, int[] codes) {
		return answerUntilProposal(game, codes, null);
	}

	/**
	 * Answers each question of the game by the code of its index in the data file until the genie can
	 * propose, then once more (that answer is not sent: it opens the proposal); the Proposition screen
	 * once its guess is shown. The codes sent are appended to sent (when not null), comma separated.
	 */
	static Proposition answerUntilProposal(Game game, int[] codes, StringBuilder sent) {
		GameApp app = (GameApp) RuntimeEnvironment.getApplication();
		View busy = game.findViewById(R.id.ProgressBar);
		for (int k = 0;; k++) {
			waitFor("a question", () -> busy.getVisibility() != View.VISIBLE);
			assertFalse(app.getQuestion(), app.isError());
			if (app.getCanPropose())
				break;
			assertTrue("no proposal", k < 25);
			int code = codes[questions().indexOf(app.getQuestion())];
			if (sent != null)
				sent.append(sent.length() == 0 ? "" : ",").append(code);
			game.findViewById(ANSWER[code]).performClick();
		}
		game.findViewById(R.id.btn_yes).performClick();
		return shown(open(Proposition.class));
	}

	/** The Proposition screen once its guess is shown (the policy line is wired then). */
	static Proposition shown(final Proposition proposal) {
		waitFor("the proposal", () -> proposal.findViewById(R.id.Policy).hasOnClickListeners());
		return proposal;
	}

	/** The text of the screen's TextView. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
