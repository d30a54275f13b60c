/*
 * Tests of the Options screen opened from the home screen's menu, checking that Save stores the
 * switches, style and stats reset and that Cancel stores nothing. Each check is made twice: on the
 * running GameApp, and on a GameApp rebuilt over the same files by restarted(). The home
 * controller is kept for the whole test, so every Options visit pauses the same home screen, and
 * closing resumes it. That resume lets the tests read the background it picks for the style. The
 * time-of-day style is tested by moving the JVM default time zone, so that a chosen local hour is
 * in force.
 */
package net.lanrevio.akinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import net.lanrevio.akinator.apps.GameApp;

/** The options screen, and the saved stats and options that last across restarts. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * The application object the screens use, so changes made by Options can be read back here
	 * directly.
	 */
	private GameApp app;
	/**
	 * JUnit makes a new test instance per test, so this starts null each time and is built once on
	 * the first openOptions call.
	 */
	private ActivityController<Akinator> home;

	@Before
	public void setUp() {
		app = (GameApp) RuntimeEnvironment.getApplication();
	}

	/** A restart: a new GameApp on the same app files, loaded as the home screen loads it. */
	private static GameApp restarted() {
		// The anonymous subclass's initializer can call attachBaseContext, which is protected.
		// Attaching the running application's base context makes the new object read the same
		// stored files.
		GameApp fresh = new GameApp() {
			{
				attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
			}
		};
		fresh.initUserData();
		return fresh;
	}

	/** Options opened from the home screen's menu; the home screen is paused meanwhile. */
	private Options openOptions() {
		// Later calls reuse the same home screen, so its pause and resume count stays paired
		// across visits.
		if (home == null)
			home = Robolectric.buildActivity(Akinator.class).setup();
		// The menu click only records an intent; TestSupport.open then builds Options from that
		// intent.
		shadowOf(home.get()).clickMenuItem(R.id.menuOptions);
		Options options = TestSupport.open(Options.class);
		// Pausing here gives closeAndResumeHome a paused screen to resume, as returning from
		// Options would.
		home.pause();
		return options;
	}

	private void click(Activity a, int id) {
		// performClick fires a listener even on a hidden view, so checking isShown first makes a
		// click on an invisible control fail.
		assertTrue(a.findViewById(id).isShown());
		a.findViewById(id).performClick();
	}

	private void closeAndResumeHome(Options options, int button) {
		click(options, button);
		// Save and Cancel each finish Options; home resumes only after that.
		assertTrue(options.isFinishing());
		home.resume();
	}

	private int homeBackground() {
		// Robolectric's drawable shadow records the resource id a drawable was made from, which
		// identifies the window background chosen for the style.
		return shadowOf(shadowOf(home.get().getWindow()).getBackgroundDrawable()).getCreatedFromResId();
	}

	@Test
	public void saveKeepsTheSwitchesAcrossRestartAndCancelKeepsNothing() {
		Options options = openOptions();
		click(options, R.id.CheckVibreur);
		click(options, R.id.CheckPerso);
		click(options, R.id.aki_style_dj);
		closeAndResumeHome(options, R.id.btnCancel);
		// The first element is the live app and the second is reloaded from files, so Cancel must
		// have changed neither memory nor storage.
		for (GameApp a : new GameApp[] { app, restarted() }) {
			assertFalse(a.isVibratationAvailable());
			assertTrue(a.arePropositionShowed());
			// The style tapped before Cancel was not kept, so the default "time" remains.
			assertEquals("time", a.getStyleAkinator());
		}

		options = openOptions();
		click(options, R.id.CheckVibreur);
		// Akinometer starts on, so one tap turns it off. Propositions were not tapped and stay on.
		click(options, R.id.CheckAkinometer);
		closeAndResumeHome(options, R.id.BtnSave);
		for (GameApp a : new GameApp[] { app, restarted() }) {
			assertTrue(a.isVibratationAvailable());
			assertFalse(a.isAkinometerAvailable());
			assertTrue(a.arePropositionShowed());
		}
		// The next visit shows the saved state.
		assertTrue(((android.widget.CheckBox) openOptions().findViewById(R.id.CheckVibreur)).isChecked());
	}

	@Test
	public void statsResetArmedByItsButtonAndDoneOnSave() {
		app.setNbGamePlayed("5");
		app.setNbGameWon("3");
		Options options = openOptions();
		// Two taps on the reset button arm it and then disarm it, so the following Save keeps 5
		// and 3.
		click(options, R.id.btInitStats);
		click(options, R.id.btInitStats); // a second tap disarms it
		closeAndResumeHome(options, R.id.BtnSave);
		GameApp again = restarted();
		assertEquals(5, again.getNbGamePlayed());
		assertEquals(3, again.getNbGameWon());

		options = openOptions();
		click(options, R.id.btInitStats);
		// A single tap only warns; the counts are cleared at Save, when the StatsDeleted toast
		// appears.
		assertEquals(options.getString(R.string.WarnAboutStats), ShadowToast.getTextOfLatestToast());
		assertEquals(5, app.getNbGamePlayed()); // armed only
		closeAndResumeHome(options, R.id.BtnSave);
		// The finished Options object can still supply its strings.
		assertEquals(options.getString(R.string.StatsDeleted), ShadowToast.getTextOfLatestToast());
		again = restarted();
		assertEquals(0, again.getNbGamePlayed());
		assertEquals(0, again.getNbGameWon());
	}

	@Test
	public void pickedStyleChangesTheBackgroundAndIsSavedAndTappingItAgainGoesBackToTime() {
		Options options = openOptions();
		click(options, R.id.aki_style_summer);
		closeAndResumeHome(options, R.id.BtnSave);
		// The home screen sets its window background on resume, so the saved summer style shows at
		// once.
		assertEquals(R.drawable.plage, homeBackground());
		assertEquals("summer", restarted().getStyleAkinator());

		options = openOptions();
		// Tapping the style already chosen clears it, and the stored style falls back to "time".
		click(options, R.id.aki_style_summer);
		closeAndResumeHome(options, R.id.BtnSave);
		assertEquals("time", restarted().getStyleAkinator());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Under "time" the background follows the current hour: night for 20 to 5, agrabah from 6
		// to 19.
		assertEquals(hour >= 20 || hour < 6 ? R.drawable.nuit : R.drawable.agrabah, homeBackground());
	}

	/** "time" is night from 20:00 to 06:00: the device's time zone sets the local hour. */
	@Test
	public void timeStyleIsNightFromEightPmToSixAm() throws Exception {
		// TimeZone.setDefault is JVM-wide, so the default is restored in finally, where later
		// tests would otherwise run shifted.
		TimeZone saved = TimeZone.getDefault();
		try {
			// The four hours are the edges of the night span: 19 day, 20 night, 5 night, 6 day.
			int[][] cases = { { 19, R.drawable.agrabah }, { 20, R.drawable.nuit }, { 5, R.drawable.nuit },
					{ 6, R.drawable.agrabah } };
			for (int[] c : cases) {
				atLocalHour(c[0]);
				assertEquals("at " + c[0] + "h", c[1], app.get_background_id());
			}
			atLocalHour(23);
			// At 23 under "time" the face is the night variant. Winter then overrides the hour for
			// both background and face.
			assertEquals(R.drawable.night_akinator_3, app.set_aki_face_id(3));
			app.setStyleAkinator("winter");
			assertEquals(R.drawable.montagne, app.get_background_id());
			assertEquals(R.drawable.winter_akinator_3, app.set_aki_face_id(3));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	private static void atLocalHour(int hour) throws InterruptedException {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Within two seconds of the hour's turn, it waits and rereads, so the UTC hour used for
		// the offset is still current when the app reads its local hour.
		if (utc.get(Calendar.MINUTE) == 59 && utc.get(Calendar.SECOND) >= 58) {
			Thread.sleep(3000); // not across the turn of the hour
			utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}
		// The offset is brought into -12..11. For a wanted hour of 5 at UTC 19: 5-19+12 = -2,
		// floorMod gives 22, minus 12 gives 10, and 19+10 is 5 the next day.
		int offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
		// %+03d always writes a sign and two digits, so 10 gives GMT+10:00 and -7 gives GMT-07:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}
}
