/*
 * End-to-end Robolectric tests of personalising a guessed character, of the Saved screen, and of
 * sharing to other apps and to Facebook. A full game is played against the local game server
 * started by TestSupport, answering as a character of its data file until the Proposition screen
 * shows a guess. From there Wins, Personnaliser and Saved are opened from the intents each starts.
 * The gallery is replaced by a content provider registered under the "media" authority: every
 * image query answers with one PNG written to the cache dir. Picking and the camera are answered
 * with receiveResult. The stored custom name and picture are read back through AkinatorDatabase by
 * row(), and the current proposal is passed between screens in GameApp's fields, which proposed()
 * fills directly.
 */
package net.lanrevio.akinator;

import static net.lanrevio.akinator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.AkinatorDatabase;
import net.lanrevio.akinator.facebook.MainFacebookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import standin.facebook.FacebookSession;

/** Personalise, Saved, and sharing with other apps and on Facebook, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PersonaliseTest {
	/**
	 * The application whose fields hold the current proposal, its name to show and its image ids,
	 * read and written by every screen here.
	 */
	private GameApp app;
	/**
	 * The picture file returned by media()'s provider. The camera test points it at the file the
	 * camera wrote.
	 */
	private File png;

	@Before
	public void setUp() {
		// Each test gets a server that knows only the data file's characters.
		TestSupport.freshServer();
		app = (GameApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void personaliseAfterAWinThenNextProposalsAndDelete() throws Exception {
		// The provider must be in place before the pick, because Personnaliser resolves the picked
		// URI through it.
		media();
		Robolectric.buildActivity(Akinator.class).setup().get().findViewById(R.id.btPlay).performClick();
		// play answers as Marie Curie, and win accepts the guess, which opens Wins.
		Wins wins = win(play("Marie Curie"));
		wins.findViewById(R.id.btnPersonnaliser).performClick();
		Personnaliser perso = TestSupport.open(Personnaliser.class);
		// Id 42 becomes the URI EXTERNAL_CONTENT_URI/42; the provider answers it with the PNG
		// path.
		pick(perso, 42);
		Saved saved = save(perso, "Madame C");
		assertEquals("Madame C", text(saved, R.id.nom_proposition));
		Bitmap shown = ((BitmapDrawable) ((ImageView) saved.findViewById(R.id.ImgVproposition)).getDrawable()).getBitmap();
		// The Saved screen's bitmap was decoded from the path the provider gave, so the pick
		// reached the picture.
		assertEquals(png.getPath(), shadowOf(shown).getCreatedFromPath());
		// row gives "name imageId", so this shows both the custom name and id 42 were stored.
		assertEquals("Madame C 42", row("11"));

		// A name of one letter keeps the custom name; the row is updated with the new picture.
		saved.findViewById(R.id.btnPersonnaliser).performClick();
		perso = TestSupport.open(Personnaliser.class);
		pick(perso, 43);
		// "M" has one letter, so the earlier custom name stays, while the image id moves to 43.
		saved = save(perso, "M");
		assertEquals("Madame C", text(saved, R.id.nom_proposition));
		assertEquals("Madame C 43", row("11"));

		// With personalisation off, the next proposal of that character shows the server's name.
		saved.findViewById(R.id.btnReplay).performClick();
		// Personalisation is switched off before the next game starts from Wins.
		app.setShowProposition(false);
		wins.findViewById(R.id.btn_playagain).performClick();
		Proposition proposition = play("Marie Curie");
		// The server's name is shown with its description in parentheses, not the custom name.
		assertEquals("Marie Curie(Chemist and physicist, two Nobel prizes)", text(proposition, R.id.tv_prop_thinkof));

		// With it on, the custom name and picture; Wins shares that name.
		app.setShowProposition(true);
		win(proposition).findViewById(R.id.btn_playagain).performClick();
		proposition = play("Marie Curie");
		assertEquals("Madame C", text(proposition, R.id.tv_prop_thinkof));
		// The app's held bitmap for the proposal came from the picked PNG.
		assertEquals(png.getPath(), shadowOf(app.getSrPhotoBitmap().get()).getCreatedFromPath());
		wins = win(proposition);
		String shared = share(wins).getStringExtra(Intent.EXTRA_TEXT);
		// The name is matched with a space before it and ". " after it, so it sits whole inside
		// the shared sentence.
		assertTrue(shared, shared.contains(" Madame C. "));

		// Delete in the menu removes the row and the custom name.
		wins.findViewById(R.id.btnPersonnaliser).performClick();
		perso = TestSupport.open(Personnaliser.class);
		// DeletePersona finishes the screen and removes the row. The later share from Wins falls
		// back to the server's name.
		shadowOf(perso).clickMenuItem(R.id.DeletePersona);
		assertTrue(perso.isFinishing());
		assertNull(row("11"));
		shared = share(wins).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains(" Marie Curie. "));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded for real, as on a device
	public void cameraEntryAsksForAPictureAndWithoutStorageShowsTheSdCardMessage() throws Exception {
		proposed();
		// Built without an intent; proposed() has already put the proposal in the app.
		Personnaliser perso = Robolectric.buildActivity(Personnaliser.class).setup().get();
		shadowOf(perso).clickMenuItem(R.id.menuCamera);
		// The camera entry starts ACTION_IMAGE_CAPTURE for a result, giving in EXTRA_OUTPUT the
		// URI where the picture must be written.
		IntentForResult capture = shadowOf(perso).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri taken = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(taken);
		// The camera wrote its picture there; the app reads it and stores it in the gallery.
		png = new File(app.getCacheDir(), "taken.png");
		// A 6 by 4 RGB PNG is written with the host JVM's ImageIO, standing for what the camera
		// saved.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		ShadowContentResolver gallery = shadowOf(perso.getContentResolver());
		// Reading the output URI through the content resolver now yields that file's bytes.
		gallery.registerInputStream(taken, new FileInputStream(png));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// the gallery's next entry, after the one made for the camera
		gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				ContentUris.parseId(taken) + 1), stored);
		// RESULT_OK with an empty intent is what a camera that wrote to EXTRA_OUTPUT returns.
		shadowOf(perso).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		assertTrue("the picture taken is not stored", stored.size() > 0);

		media(); // its provider takes no inserts
		// With insert throwing, no capture URI can be made, so no camera starts and the SDcard
		// toast is shown.
		shadowOf(perso).clickMenuItem(R.id.menuCamera);
		assertNull(shadowOf(perso).getNextStartedActivityForResult());
		assertEquals(perso.getString(R.string.SDcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedReplayClosesPersonaliseOpensAndShareOpensTheMenu() {
		proposed();
		Saved saved = Robolectric.buildActivity(Saved.class).setup().get();
		// Saved has no options menu until Share is pressed; pressing it opens the menu holding
		// ShOther.
		assertNull(shadowOf(saved).getOptionsMenu());
		saved.findViewById(R.id.btnShare).performClick();
		assertNotNull(shadowOf(saved).getOptionsMenu().findItem(R.id.ShOther));
		saved.findViewById(R.id.btnPersonnaliser).performClick();
		assertEquals(Personnaliser.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		// A new Saved instance is used because the first has already started Personnaliser.
		saved = Robolectric.buildActivity(Saved.class).setup().get();
		saved.findViewById(R.id.btnReplay).performClick();
		assertTrue(saved.isFinishing());
	}

	@Test
	public void shareWithOtherAppsCarriesCaptionNameAndSavedPicture() throws Exception {
		proposed();
		// Without media() and no custom image id, the share carries text only and no EXTRA_STREAM.
		Intent share = share(Robolectric.buildActivity(Saved.class).setup().get());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(app.getString(R.string.caption) + " Sherlock Holmes"));
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		media();
		// With id 42 and the provider registered, the stream is the file URI of the PNG path the
		// provider returns.
		app.setId_image_personnalise(42);
		assertEquals(Uri.fromFile(png), share(Robolectric.buildActivity(Saved.class).setup().get()).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareOnFacebookLogsInThenPostsCaptionAndName() {
		// The post list below must hold only this test's post, so the session is reset first.
		FacebookSession.reset();
		proposed();
		shadowOf(Robolectric.buildActivity(Saved.class).setup().get()).clickMenuItem(R.id.ShFacebook);
		MainFacebookActivity fb = TestSupport.open(MainFacebookActivity.class);
		// Feeding is disabled until login succeeds.
		assertFalse(fb.findViewById(R.id.feedButton).isEnabled());
		fb.findViewById(R.id.login).performClick();
		assertEquals(fb.getString(R.string.LoggedIn), text(fb, R.id.label));
		fb.findViewById(R.id.feedButton).performClick();
		// The list's toString shows exactly one post: the caption, a space and the name.
		assertEquals("[" + fb.getString(R.string.caption) + " Sherlock Holmes]", FacebookSession.getPosts().toString());
		assertEquals(fb.getString(R.string.FBSuccess), ShadowToast.getTextOfLatestToast());
	}

	/** Answers the game that was just started as the character of the stand-in's data, up to the proposal. */
	private Proposition play(String name) {
		return TestSupport.answerUntilProposal(TestSupport.open(Game.class), TestSupport.answersOf(name));
	}

	private void pick(Personnaliser perso, int id) {
		shadowOf(perso).clickMenuItem(R.id.menuGallery);
		// The gallery entry starts ACTION_PICK for a result; the answer carries the chosen image
		// URI as its data.
		IntentForResult pick = shadowOf(perso).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(perso).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
	}

	private Wins win(Proposition proposition) {
		// Accepting the guess opens Wins, which is returned once started.
		proposition.findViewById(R.id.btn_prop_yes).performClick();
		return TestSupport.open(Wins.class);
	}

	private Saved save(Personnaliser perso, String name) {
		((EditText) perso.findViewById(R.id.nouveau_nom_proposition)).setText(name);
		perso.findViewById(R.id.sauvegarder_personalisation).performClick();
		return TestSupport.open(Saved.class);
	}

	/** The chooser that the screen's ShOther starts, and the share intent it carries. */
	private Intent share(Activity screen) {
		// ShOther starts a chooser, and the share intent itself is wrapped in its EXTRA_INTENT.
		shadowOf(screen).clickMenuItem(R.id.ShOther);
		Intent chooser = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The state that Proposition leaves for a shown proposal. */
	private void proposed() {
		// Name, name to show and image id are set as Proposition leaves them after a shown guess.
		app.setProposition("Sherlock Holmes");
		app.setNom_a_afficher("Sherlock Holmes");
		app.setPropositionImageId("3");
	}

	/** "name image" of the character's row, read by the database helper, or null. */
	private String row(String id) {
		// SelectPerso loads a found row's name and image id into the app's fields, overwriting the
		// proposition. That field is saved here and put back in finally, so later steps see the
		// same proposal.
		String proposition = app.getProposition();
		AkinatorDatabase db = new AkinatorDatabase(app);
		try {
			return db.SelectPerso(id) ? app.getProposition() + " " + app.getId_image_personnalise() : null;
		} finally {
			// The helper is closed and the proposition restored whether or not the row exists.
			db.close();
			app.setProposition(proposition);
		}
	}

	/** A MediaStore of the host in place of the device's: any image is a small PNG file; no inserts. */
	private void media() throws Exception {
		png = new File(app.getCacheDir(), "picture.png");
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Registering under the "media" authority replaces MediaStore's provider for this sandbox.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			// Every query, whatever its URI or arguments, returns one row with the DATA column set
			// to the PNG's path.
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { png.getPath() });
				return c;
			}

			public Uri insert(Uri u, ContentValues v) {
				// The app cannot create gallery entries; the camera path turns this into the
				// SDcard message.
				throw new UnsupportedOperationException("no storage");
			}

			// The remaining operations report nothing done, as the app is not expected to use them
			// here.
			public String getType(Uri u) {
				return null;
			}

			public int delete(Uri u, String s, String[] a) {
				return 0;
			}

			public int update(Uri u, ContentValues v, String s, String[] a) {
				return 0;
			}
		});
	}
}
