/*
 * Robolectric tests of the home activity, Akinator. Each test builds the screen through its whole
 * lifecycle and then checks its views. Most tests also follow the intents it starts, through
 * TestSupport.nextStarted. State is shared through the running GameApp, whose stats are set before
 * launch, and through the shadowed ConnectivityManager, whose network state decides what Rules
 * shows and whether Play does anything.
 */
package net.lanrevio.akinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.lanrevio.akinator.apps.GameApp;

/** The home screen (Back calls System.exit, so no test presses it). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * setup runs create, start, resume and makes the screen visible, so views are laid out and
	 * isShown can be true.
	 */
	private static Akinator launch() {
		return Robolectric.buildActivity(Akinator.class).setup().get();
	}

	private static void assertStarted(Class<?> screen) {
		// With no pending intent, next is null and getComponent throws NullPointerException, so a
		// missing screen start fails the test as an error.
		Intent next = TestSupport.nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void launchesAndPlayOpensGame() {
		Akinator home = launch();
		Button play = (Button) home.findViewById(R.id.btPlay);
		assertTrue(play.isShown());
		assertEquals(home.getString(R.string.Play), play.getText().toString());
		assertEquals(home.getString(R.string.Rules), ((TextView) home.findViewById(R.id.Rules)).getText().toString());
		// Play is clicked only after its label and the Rules text are checked, so a started Game
		// is the sole effect being tested.
		play.performClick();
		assertStarted(Game.class);
	}

	@Test
	public void statsLineOnlyWhenPlayedAndWonAreAboveOne() {
		GameApp app = (GameApp) RuntimeEnvironment.getApplication();
		// Counts go in as strings. With 5 played and 3 won, both are above one, so the line is
		// filled in.
		app.setNbGamePlayed("5");
		app.setNbGameWon("3");
		Akinator home = launch();
		assertEquals("You have played 5 games and won 3.",
				((TextView) home.findViewById(R.id.stats)).getText().toString());

		// Played stays 5 and won drops to 1, which is not above one, so the line comes out empty.
		app.setNbGameWon("1");
		// A new instance is launched because the line is built when the screen is set up, not when
		// the stats change.
		home = launch();
		assertEquals("", ((TextView) home.findViewById(R.id.stats)).getText().toString());
	}

	@Test
	public void withoutConnectionRulesSayItAndPlayDoesNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what ConnectivityManager.getActiveNetworkInfo returns with no
		// connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Akinator home = launch();
		assertEquals(home.getString(R.string.CheckconKey),
				((TextView) home.findViewById(R.id.Rules)).getText().toString());
		home.findViewById(R.id.btPlay).performClick();
		// Null here means the click started no activity at all.
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void menuOpensOptionsAndPlay() {
		Akinator home = launch();
		// clickMenuItem returns true only when the item was found and handled.
		assertTrue(shadowOf(home).clickMenuItem(R.id.menuOptions));
		assertTrue(TestSupport.open(Options.class).findViewById(R.id.BtnSave).isShown());
		// The same home instance still answers its menu after Options was opened from it.
		assertTrue(shadowOf(home).clickMenuItem(R.id.menuPlay));
		assertStarted(Game.class);
	}
}
