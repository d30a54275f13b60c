/*
 * Exercises the question loop of Game under Robolectric, with a fresh GameServer before each test.
 * play() goes from the home screen's Play button to a Game showing its first question. ready()
 * polls until the question number is visible again after an answer. The tests cover sending
 * answers and showing progress, a stopped server, the captcha cycle through Security, the menu and
 * Back ending a game, and the Proposition screen under Yes and No.
 */
package net.lanrevio.akinator;

import static net.lanrevio.akinator.TestSupport.ANSWER;
import static net.lanrevio.akinator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.lanrevio.akinator.apps.GameApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.gameserver.GameServer;

/** The game loop against the stand-in server: play, server down, captcha, game menu, proposal. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private GameApp app;

	@Before
	public void setUp() {
		TestSupport.freshServer();
		app = (GameApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void playSendsEachAnswerAndShowsTheProgress() {
		Game game = play();
		// number(1) is the question label followed by " 1".
		assertEquals(number(1), text(game, R.id.QuestionNumber));
		assertFalse(app.getQuestion().isEmpty());
		assertEquals(app.getQuestion(), text(game, R.id.question));
		final ImageView akinometer = game.findViewById(R.id.Akinometer);
		assertEquals(View.VISIBLE, akinometer.getVisibility());
		TestSupport.waitFor("the akinometer to animate", () -> akinometer.getBackground() instanceof AnimationDrawable);
		int firstFace = face(game);
		// Indices into ANSWER; five answers are sent without reaching a proposal.
		int[] codes = { 2, 4, 3, 1, 0 };
		for (int k = 0; k < codes.length; k++) {
			assertFalse("guessing already", app.getCanPropose());
			game.findViewById(ANSWER[codes[k]]).performClick();
			ready(game);
			// The first question was number 1, so after k+1 answers it shows k+2.
			assertEquals(number(k + 2), text(game, R.id.QuestionNumber));
			assertEquals(app.getQuestion(), text(game, R.id.question));
		}
		// The list of answers is still open, with no closing bracket, because the game goes on.
		assertTrue(app.getDetails(), app.getDetails().endsWith("&answers=[2,4,3,1,0"));
		// The face follows GameApp's current face id and must have moved away from the first one.
		assertEquals(app.get_aki_face_id(), face(game));
		assertNotEquals(firstFace, face(game));

		// With the akinometer switched off, the next game hides it.
		app.setAkinometerAvailable(false);
		game = play();
		assertEquals(View.INVISIBLE, game.findViewById(R.id.Akinometer).getVisibility());
	}

	@Test
	public void serverDownShowsTheErrorAndBlankAnswers() {
		// server() returns null when it cannot start, so this checks it is running before stopping
		// it.
		assertNotNull("port 8765 taken by another process", TestSupport.server());
		TestSupport.stopServer();
		try {
			Game game = play();
			// With no server, the question shows the error text and every answer button is blank.
			assertEquals(app.getString(R.string.ErrorKey), text(game, R.id.question));
			for (int id : ANSWER)
				assertEquals("", text(game, id).trim());
		} finally {
			// Starts the server again so later tests find it running.
			TestSupport.server();
		}
	}

	@Test
	public void captchaIsAskedAgainUntilTheRightCode() {
		// true starts the server in captcha mode, and the finally block switches that off.
		GameServer server = TestSupport.server(true);
		assertNotNull("the captcha server did not start (port 8765 taken)", server);
		try {
			Game game = play();
			// The first answer in this mode brings the captcha.
			game.findViewById(R.id.btn_yes).performClick();
			ready(game);
			long opened = System.currentTimeMillis();
			Security security;
			synchronized (server) { // the stand-in answers nothing while this holds it: a slow image server
				security = security(game);
			}
			// The Security screen must open within 5 s even while the server holds back its image,
			// so the screen does not wait for the image before showing.
			assertTrue("the captcha screen waited for its image", System.currentTimeMillis() - opened < 5000);
			String image = security.getIntent().getStringExtra("SECURITY");
			imageShown(security);
			// A wrong code sends the player back to Game, which asks again with a different image.
			type(security, "wrong");
			security = security(ready(TestSupport.open(Game.class)));
			assertNotEquals(image, security.getIntent().getStringExtra("SECURITY"));
			imageShown(security);
			// GameServer.captcha gives the right code for the image named in the extra.
			type(security, server.captcha(security.getIntent().getStringExtra("SECURITY")));
			game = ready(TestSupport.open(Game.class));
			assertFalse(app.isError());
			game.findViewById(R.id.btn_yes).performClick();
			ready(game);
			// A null last() means no screen was started, so no new captcha came.
			assertNull("a captcha again", last());
			assertFalse(game.isFinishing());
			assertEquals(number(2), text(game, R.id.QuestionNumber));
		} finally {
			TestSupport.server(false);
		}
	}

	@Test
	public void gameMenuAndBackEndTheGameOrOpenTheOptions() {
		Game game = play();
		game.findViewById(R.id.Akinometer).performClick();
		// Both the akinometer and the Options menu item open Options without ending the game.
		assertStarted(Options.class);
		shadowOf(game).clickMenuItem(R.id.menuOptions);
		assertStarted(Options.class);
		assertFalse(game.isFinishing());
		shadowOf(game).clickMenuItem(R.id.menuAccueil);
		// Home from the menu finishes the game, marks a new game and clears the game number to "".
		assertTrue(game.isFinishing());
		assertTrue(app.getNewGame());
		assertEquals("", app.getNumGame());

		game = play();
		assertFalse(app.getNewGame());
		// Back does the same as Home in the menu.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
		assertTrue(app.getNewGame());
		assertEquals("", app.getNumGame());
	}

	@Test
	public void proposalShowsTheGuessAndYesWins() throws Exception {
		Proposition proposal = sherlock(play());
		// The guess is shown as name, then its description in parentheses.
		assertEquals("Sherlock Holmes(Consulting detective of Baker Street)", text(proposal, R.id.tv_prop_thinkof));
		ImageView photo = proposal.findViewById(R.id.ImgVproposition);
		// The photo must be loaded, not the lamp placeholder.
		assertNotEquals(R.drawable.lamp, shadowOf(photo.getDrawable()).getCreatedFromResId());

		proposal.findViewById(R.id.Policy).performClick();
		Intent page = last();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The Policy link opens a VIEW intent whose img parameter is the photo URL resource
		// followed by the guess's image id and ".png".
		assertEquals(app.getString(R.string.PhotoUrlKey) + "3.png", page.getData().getQueryParameter("img"));

		// Turned while it loads, then Home and back: the guess is shown, whole.
		ActivityController<Proposition> turned = Robolectric.buildActivity(Proposition.class).setup().recreate();
		proposal = TestSupport.shown(turned.get());
		// Pause, stop, restart, start, resume: the Home-and-back sequence.
		turned.pause().stop().restart().start().resume();
		assertEquals("Sherlock Holmes(Consulting detective of Baker Street)", text(proposal, R.id.tv_prop_thinkof));
		proposal.findViewById(R.id.btn_prop_yes).performClick();
		// Yes counts one game played and one won, then opens Wins.
		assertEquals(1, app.getNbGamePlayed());
		assertEquals(1, app.getNbGameWon());
		assertStarted(Wins.class);
	}

	@Test
	public void proposalNoContinuesOrListsTheCandidates() throws Exception {
		Proposition proposal = sherlock(play());
		proposal.findViewById(R.id.btn_prop_no).performClick();
		ActivityController<Continues> continues = TestSupport.started(Continues.class);
		continues.pause().stop().restart().start().resume(); // Home and back
		continues.get().findViewById(R.id.Continue_btn_Yes).performClick();
		// Going on leads to a different guess, and the played count stays at 0.
		proposal = sherlock(ready(TestSupport.open(Game.class)));
		assertNotEquals("3", app.getPropositionImageId());
		assertEquals(0, app.getNbGamePlayed());

		proposal.findViewById(R.id.btn_prop_no).performClick();
		// Refusing to go on ends the game as played but not won and opens the candidates list.
		TestSupport.open(Continues.class).findViewById(R.id.ContinuebtnNo).performClick();
		assertEquals(1, app.getNbGamePlayed());
		assertEquals(0, app.getNbGameWon());
		assertStarted(ShowListProposition.class);

		// With the question counter at 71, No on the proposal opens the list directly, without
		// Continues.
		app.setNumQuestion(71);
		proposal = TestSupport.shown(Robolectric.buildActivity(Proposition.class).setup().get());
		proposal.findViewById(R.id.btn_prop_no).performClick();
		assertEquals(2, app.getNbGamePlayed());
		assertStarted(ShowListProposition.class);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoOfTheFrameSizeIsFramedOnACopy() {
		// As decoded from a file or the server: immutable, here already 300x300.
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		// The source is immutable, so the frame must be drawn on a new bitmap: the copy has a
		// white pixel at (1,1) while the source's stays 0.
		Bitmap framed = ImageUtilities.scaleAndFrame(photo, 300, 300);
		assertEquals(300, framed.getWidth());
		assertEquals(0xFFFFFFFF, framed.getPixel(1, 1));
		assertEquals(0, photo.getPixel(1, 1));
	}

	/** Home's Play button, then the game screen once its first question is shown. */
	private Game play() {
		// Home is rebuilt each time, so each call starts a game from the Play button.
		Robolectric.buildActivity(Akinator.class).setup().get().findViewById(R.id.btPlay).performClick();
		return ready(TestSupport.open(Game.class));
	}

	/** Answers as the data file's Sherlock Holmes until the genie proposes; the Proposition screen. */
	private static Proposition sherlock(Game game) {
		return TestSupport.answerUntilProposal(game, TestSupport.answersOf("Sherlock Holmes"));
	}

	/** Waits until the game screen has refilled its views from the server's answer. */
	private static Game ready(final Game game) {
		// The question number becomes visible again once the server's answer has filled the views.
		TestSupport.waitFor("the game's answer", () -> game.findViewById(R.id.QuestionNumber).getVisibility() == View.VISIBLE);
		return game;
	}

	/** The Security screen the game opened last (what the player sees), once its image is shown. */
	private static Security security(Game game) {
		ready(game);
		// Opening Security finishes the game screen.
		assertTrue(game.isFinishing());
		Intent intent = last();
		assertEquals(Security.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the intent, so the Security screen is built from that intent by
		// hand.
		return Robolectric.buildActivity(Security.class, intent).setup().get();
	}

	private static void imageShown(Security security) {
		final ImageView image = security.findViewById(R.id.captcha_img);
		// The image counts as shown only once it is a BitmapDrawable holding a bitmap.
		TestSupport.waitFor("the captcha image", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
	}

	private static void type(Security security, String code) {
		((EditText) security.findViewById(R.id.captcha_txt)).setText(code);
		security.findViewById(R.id.captcha_btn_ok).performClick();
	}

	/** The last intent started so far (the queue is emptied). */
	private static Intent last() {
		Intent intent, last = null;
		// The queue is drained, so a later call sees only intents started after this one.
		while ((intent = TestSupport.nextStarted()) != null)
			last = intent;
		return last;
	}

	private static void assertStarted(Class<? extends Activity> screen) {
		Intent intent = last();
		assertNotNull(screen.getSimpleName() + " not started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private String number(int n) {
		return app.getString(R.string.QuestionKey) + " " + n;
	}

	/**
	 * The resource id the genie's drawable was created from, compared with GameApp's face id.
	 */
	private static int face(Activity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.Akinator)).getDrawable()).getCreatedFromResId();
	}
}
