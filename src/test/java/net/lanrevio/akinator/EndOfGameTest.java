/*
 * Plays whole games under Robolectric against a GameServer started fresh for each test, then
 * follows the end screens: Wins, Details, the proposals list, the similar-names list and End.
 * play() answers a Game with scripted codes until the Proposition screen appears and keeps the
 * codes it sent in the field sent. The record check and the Details row count both read that
 * field, so they always refer to the last game. Screens fill from background work, so checks poll
 * with TestSupport.waitFor. Several screens are recreated to show they survive being turned.
 */
package net.lanrevio.akinator;

import static net.lanrevio.akinator.TestSupport.questions;
import static net.lanrevio.akinator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.facebook.MainFacebookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import standin.gameserver.GameServer;

/** The end of a game against the stand-in server: Wins, Details, the proposals list, similar names, End. */
@RunWith(RobolectricTestRunner.class)
public class EndOfGameTest {
	/**
	 * The two text colours of a Details row: green when the player's answer matches the
	 * character's usual one, red otherwise.
	 */
	private static final int RED = Color.argb(255, 233, 43, 45), GREEN = Color.argb(255, 75, 200, 65);
	/**
	 * Four-digit year, then two-digit month, day, hour and minute.
	 */
	private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";
	private GameServer server;
	private GameApp app;
	/** The answer codes sent in the last game played, comma separated. */
	private StringBuilder sent;

	@Before
	public void setUp() {
		server = TestSupport.freshServer();
		app = (GameApp) RuntimeEnvironment.getApplication();
		// Every game in these tests is played with the akinometer off.
		app.setAkinometerAvailable(false);
	}

	@Test
	public void winsShowsCountsVibratesRecordsAndLeadsOn() throws Exception {
		assertNotNull("the stand-in server of this sandbox", server);
		// data keeps the character's own codes, which later give each row's common answer; the
		// clone is the copy that gets changed.
		int[] data = TestSupport.answersOf("Napoleon"), napoleon = data.clone();
		for (int i = 0; i < napoleon.length; i++)
			if (napoleon[i] == 0)
				napoleon[i] = 3; // "probably" where the character says yes: those Details rows are red
		// With vibration on, a win should vibrate for 800 ms.
		app.setCanVibrate(true);
		play(Robolectric.buildActivity(Game.class).setup().get(), napoleon).findViewById(R.id.btn_prop_yes)
				.performClick();
		Wins wins = openWins();
		// Kept so the second win can be shown to raise the count by exactly one.
		int times = app.getTime();
		final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		TestSupport.waitFor("the win vibration", () -> vibrator.getMilliseconds() == 800);
		// The expected win record: the session and signature from GameApp, the codes just sent,
		// then the guessed name, its description and id 4.
		String record = "session=" + app.getNumGame() + "&signature=" + app.getSignature() + "&answers=[" + sent
				+ "]&prop=Napoleon&desc=Emperor of the French&id=4";
		boolean recorded = false;
		// Records may arrive URL-encoded, so each one is decoded and compared whole; one match is
		// enough.
		for (String r : server.records())
			recorded |= URLDecoder.decode(r, "UTF-8").equals(record);
		assertTrue(record + " in " + server.records(), recorded);
		assertEquals(View.VISIBLE, wins.findViewById(R.id.btnPersonnaliser).getVisibility());
		assertEquals(View.VISIBLE, wins.findViewById(R.id.ImgBtnPerso).getVisibility());

		// The share menu item must start the share screen with the guessed name as its extra.
		shadowOf(wins).clickMenuItem(R.id.ShFacebook);
		assertEquals("Napoleon", started(MainFacebookActivity.class).getStringExtra("GUESSED_PERSONNE"));

		wins.findViewById(R.id.btn_details).performClick();
		// One Details row per answer sent: if sent holds "2,4,3", three rows are expected.
		ListAdapter rows = details(sent.toString().split(",").length);
		// Indexed by answer code: 0 Yes, 1 No, 2 Don't know, 3 Probably, 4 Probably not.
		String[] words = { app.getString(R.string.Yes), app.getString(R.string.No), app.getString(R.string.Dont_know),
				app.getString(R.string.Probably), app.getString(R.string.Probably_not) };
		int red = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			// Rows can come in any order, so each question's text is looked up in the question
			// list to find its codes.
			int q = questions().indexOf(((TextView) row.findViewById(R.id.TheQuestion)).getText().toString());
			TextView answer = (TextView) row.findViewById(R.id.AnswerItself);
			TextView common = (TextView) row.findViewById(R.id.CommonAnswerItself);
			assertEquals(words[napoleon[q]], answer.getText().toString());
			assertEquals(words[data[q]], common.getText().toString());
			int colour = napoleon[q] == data[q] ? GREEN : RED;
			red += colour == RED ? 1 : 0;
			assertEquals(colour, answer.getCurrentTextColor());
			assertEquals(colour, common.getCurrentTextColor());
		}
		// The 0 to 3 change must turn some rows red and leave others green, so both colourings are
		// exercised.
		assertTrue(red > 0 && red < rows.getCount());

		wins.findViewById(R.id.btn_playagain).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Play again must ask GameApp for a fresh game.
		assertTrue(app.getNewGame());
		Game again = TestSupport.open(Game.class);
		// The second game runs with vibration and the proposition display off, and the shadow
		// vibrator is cleared so that any vibration it records comes from this win.
		app.setCanVibrate(false);
		app.setShowProposition(false);
		ShadowVibrator.reset();
		play(again, napoleon).findViewById(R.id.btn_prop_yes).performClick();
		wins = openWins();
		assertEquals(times + 1, app.getTime());
		// A pause and an idle give a delayed vibration time to fire before the check that none
		// happened.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, vibrator.getMilliseconds());
		// Under the second game's settings, both personalise buttons are hidden.
		assertEquals(View.INVISIBLE, wins.findViewById(R.id.btnPersonnaliser).getVisibility());
		assertEquals(View.INVISIBLE, wins.findViewById(R.id.ImgBtnPerso).getVisibility());
	}

	@Test
	public void proposalsListOpensEndForACandidateOrAsksAgain() throws Exception {
		ShowListProposition list = rejectAndList(play(Robolectric.buildActivity(Game.class).setup().get(),
				TestSupport.answersOf("Mozart")));
		Spinner spinner = loaded(list);
		// The list starts with a blank entry, then the one candidate.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("", spinner.getAdapter().getItem(0));
		assertEquals("Mozart", spinner.getAdapter().getItem(1));
		EditText input = (EditText) list.findViewById(R.id.inputProposition);
		TextView info = (TextView) list.findViewById(R.id.TextProposition);
		Button ok = (Button) list.findViewById(R.id.SubmitProposition);
		// With the blank entry picked and nothing typed, the info line shows both hints joined by
		// a newline.
		ok.performClick();
		assertEquals(list.getString(R.string.ChoosePickKey) + "\n" + list.getString(R.string.AddBelowKey),
				info.getText().toString());
		// A two-letter name is too short: a toast and the info line show the error, and no screen
		// starts.
		input.setText("Ab");
		ok.performClick();
		assertEquals(list.getString(R.string.ErrormincarKey), ShadowToast.getTextOfLatestToast());
		assertEquals(list.getString(R.string.ErrormincarKey), info.getText().toString());
		assertNull(TestSupport.nextStarted());

		// Picking the candidate with the input empty leads to End.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		input.setText("");
		ok.performClick();
		ActivityController<End> ending;
		synchronized (server) { // the stand-in answers nothing while this holds it: turned while the text loads
			ending = TestSupport.started(End.class).recreate();
		}
		final End end = ending.get();
		assertEquals("6", end.getIntent().getStringExtra("CHOIX"));
		// Splitting the formatted string around 999 gives the text before and after the count, so
		// the pattern below can accept any count.
		String[] times = end.getString(R.string.alreadyPlayed, 999).split("999");
		// The resource texts are quoted literally, the count may be any number of digits, and the
		// last-played date ends the line.
		final String text = Pattern.quote(end.getString(R.string.ItsKey) + " Mozart. " + times[0]) + "\\d+"
				+ Pattern.quote(times[1]) + " " + DATE;
		TestSupport.waitFor("the End text for Mozart", () -> text(end, R.id.question).matches(text));

		End turned = ending.recreate().get(); // turned again once it is shown
		assertTrue(text(turned, R.id.question).matches(text));
		// Details also opens from End and shows one row per answer.
		turned.findViewById(R.id.btn_details).performClick();
		details(sent.toString().split(",").length);
	}

	@Test
	public void similarNamesPickOneOrLearnANewCharacter() throws Exception {
		ShowListProposition list = rejectAndList(play(Robolectric.buildActivity(Game.class).setup().get(),
				TestSupport.answersOf("Sherlock Holmes")));
		loaded(list);
		((EditText) list.findViewById(R.id.inputProposition)).setText("Napolon");
		list.findViewById(R.id.SubmitProposition).performClick();
		// The screen is loaded once, then recreated and loaded again before use.
		ActivityController<ShowListSimilarite> turned = TestSupport.started(ShowListSimilarite.class);
		loaded(turned.get());
		ShowListSimilarite similar = turned.recreate().get();
		Spinner spinner = loaded(similar);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Napoleon", spinner.getAdapter().getItem(1));
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing an existing character from the similar names ends on End with CHOIX "-1" and
		// the hard-win text.
		similar.findViewById(R.id.SubmitProposition).performClick();
		final End hard = TestSupport.open(End.class);
		assertEquals("-1", hard.getIntent().getStringExtra("CHOIX"));
		assertEquals(hard.getString(R.string.CongratHardKey), text(hard, R.id.question));

		// Play again, as a character like none: yes to everything, two proposals rejected, then named.
		hard.findViewById(R.id.btn_playagain).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getNewGame());
		// A zero-filled array answers code 0 to every question.
		int[] yes = new int[questions().size()];
		Proposition first = play(TestSupport.open(Game.class), yes);
		first.findViewById(R.id.btn_prop_no).performClick();
		// After the first rejection, going on leads to a second proposal, which is rejected too.
		TestSupport.open(Continues.class).findViewById(R.id.Continue_btn_Yes).performClick();
		list = rejectAndList(play(TestSupport.open(Game.class), yes));
		loaded(list);
		((EditText) list.findViewById(R.id.inputProposition)).setText("Zorglub");
		list.findViewById(R.id.SubmitProposition).performClick();
		final ShowListSimilarite none = TestSupport.open(ShowListSimilarite.class);
		TestSupport.waitFor("the similar names", () -> text(none, R.id.inputProposition).equals("Zorglub"));
		assertNull(((Spinner) none.findViewById(R.id.selectProposition)).getAdapter());
		EditText description = (EditText) none.findViewById(R.id.inputDescription);
		// A two-letter description is refused with the too-short toast; the longer one below is
		// accepted.
		description.setText("ab");
		none.findViewById(R.id.SubmitProposition).performClick();
		assertEquals(none.getString(R.string.ErrormincarKey), ShadowToast.getTextOfLatestToast());
		description.setText("Comic villain");
		none.findViewById(R.id.SubmitProposition).performClick();
		End learnt = TestSupport.open(End.class);
		// A new character ends with an empty CHOIX and the learnt text, and Details cannot be
		// clicked because there is nothing to compare.
		assertEquals("", learnt.getIntent().getStringExtra("CHOIX"));
		assertEquals(learnt.getString(R.string.CongratNewKey), text(learnt, R.id.question));
		assertFalse(learnt.findViewById(R.id.btn_details).isClickable());

		learnt.findViewById(R.id.btn_playagain).performClick();
		// The same all-yes answers now lead to the learnt character, shown as "Name(description)".
		Proposition guess = play(TestSupport.open(Game.class), yes);
		assertTrue(text(guess, R.id.tv_prop_thinkof), text(guess, R.id.tv_prop_thinkof).startsWith("Zorglub("));
	}

	/** Answers each question of this game by its code in codes up to the proposal; keeps the codes sent. */
	private Proposition play(Game game, int[] codes) {
		// Reset on each call so sent holds only the codes of the last game played.
		sent = new StringBuilder();
		return TestSupport.answerUntilProposal(game, codes, sent);
	}

	/** No to the proposal, then No to going on: the proposals list. */
	private static ShowListProposition rejectAndList(Proposition proposition) {
		proposition.findViewById(R.id.btn_prop_no).performClick();
		TestSupport.open(Continues.class).findViewById(R.id.ContinuebtnNo).performClick();
		return TestSupport.open(ShowListProposition.class);
	}

	private Wins openWins() {
		final Wins wins = TestSupport.open(Wins.class);
		// The count comes from the server's reply, so the text is checked only once the count is
		// above zero; the expected text is the win line, the count sentence and the date.
		TestSupport.waitFor("the times played", () -> app.getTime() > 0);
		TestSupport.waitFor("the win text", () -> text(wins, R.id.question).equals(app.getString(R.string.YoupiKey)
				+ " " + app.getString(R.string.alreadyPlayed, app.getTime()) + " " + app.getDate()));
		assertTrue("the last played date: " + app.getDate(), app.getDate().matches(DATE));
		return wins;
	}

	/** Opens the Details screen the app started and waits for its rows, there and once turned. */
	private static ListAdapter details(final int count) {
		// The rows are awaited twice, before and after a recreate, and the adapter returned is the
		// one from the turned screen.
		final ActivityController<Details> details = TestSupport.started(Details.class);
		Callable<Boolean> rows = () -> details.get().getListAdapter() != null
				&& details.get().getListAdapter().getCount() == count;
		TestSupport.waitFor(count + " details rows", rows);
		details.recreate();
		TestSupport.waitFor(count + " details rows once turned", rows);
		return details.get().getListAdapter();
	}

	private static Spinner loaded(android.app.Activity screen) {
		final Spinner spinner = (Spinner) screen.findViewById(R.id.selectProposition);
		// The adapter arrives from background work, and the idle then runs any UI posts queued
		// with it.
		TestSupport.waitFor("the spinner's list", () -> spinner.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return spinner;
	}

	/**
	 * Drains started intents until one targets the given screen, discarding those before it; it
	 * fails if the queue runs out.
	 */
	private static Intent started(Class<?> screen) {
		Intent next;
		while ((next = TestSupport.nextStarted()) != null)
			if (next.getComponent().getClassName().equals(screen.getName()))
				return next;
		throw new AssertionError(screen.getSimpleName() + " not started");
	}
}
