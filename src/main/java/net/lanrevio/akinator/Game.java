/*
 * Runs one round of a question-and-answer game as an Android screen, keeping the game state in the
 * GameApp application object. onCreate locks the input, then initGame either starts a new game or
 * resumes one on a background thread. Every fetch ends by posting returnRes to the UI thread;
 * returnRes redraws through fillData and re-enables input through unlock_button. Each answer
 * button calls lock_button and then new_question, which either proposes or fetches the next
 * question off the UI thread. The fields getContents, _thread and the static WS are shared by
 * every background task and are overwritten each time one starts.
 */
package net.lanrevio.akinator;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Random;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.apps.GameWS;
import net.lanrevio.akinator.data.FunctionAkinator;

/**
 * Screen that shows the current question, the five answer buttons and the akinometer image, and
 * switches to a security or result view when GameApp reports an error.
 */
public class Game extends CapptainActivity {
	private Button _btnYes, _btnNo, _btnDontKnow, _btnProbably, _btnProbablyNot;
	private ImageView _akinometer;
	/**
	 * Holds the worker most recently started; each new task replaces it without waiting for the
	 * previous one.
	 */
	private Thread _thread;
	/**
	 * Written by the worker in change_akinometer and read on the UI thread by returnAkinometer;
	 * the collector may clear it under memory pressure.
	 */
	SoftReference<AnimationDrawable> animometerAnimation;
	private GameApp AkiEnvironnement;

	/**
	 * new_question uses this shared instance; change_akinometer's worker replaces it, while
	 * initGame's workers create local ones of their own.
	 */
	private static GameWS WS;

	private TextView num_question, txt_question;

	/**
	 * Answer codes passed through new_question to get_data_new_question.
	 */
	final int YES = 0;
	final int NO = 1;
	final int DONTKNOW = 2;
	final int PROBABLY = 3;
	final int PROBABLYNOT = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object carries the game state across activity recreation; setActivity
		// registers this screen with it.
		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);

		WS = new GameWS(getBaseContext());

		setContentView(R.layout.game);

		_btnYes = (Button) findViewById(R.id.btn_yes);
		_btnNo = (Button) findViewById(R.id.btn_no);
		_btnDontKnow = (Button) findViewById(R.id.btn_dont_know);
		_btnProbably = (Button) findViewById(R.id.btn_probably);
		_btnProbablyNot = (Button) findViewById(R.id.btn_probably_not);

		txt_question = (TextView) findViewById(R.id.question);
		_akinometer = (ImageView) findViewById(R.id.Akinometer);

		_akinometer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dims the image to alpha 150 of 255 as tap feedback before Options opens.
				_akinometer.setAlpha(0x96);
				AkiEnvironnement.tap();
				Intent option = new Intent(Game.this, Options.class);
				startActivity(option);
			}
		});

		// Shows the spinner and disables the buttons until the first returnRes posted by
		// initGame's worker re-enables them.
		lock_button();

		int id_ressource_image = AkiEnvironnement.get_aki_face_id();
		// A face id of -1 means none is set, so the image is left alone.
		if (id_ressource_image != -1) {
			AkiEnvironnement.ImageViewAkinator(id_ressource_image,
					AkiEnvironnement.get_background_id());
		}

		redimensionne();

		// Only a fresh start fetches data; after recreation from saved state,
		// onRestoreInstanceState and onResume redraw from GameApp instead.
		if (savedInstanceState == null)
			initGame();

		GameApp.printUsedMemory();
		AkiEnvironnement.SetBackground();
	}

	private void initGame() {
		// Le nouveau jeu
		if (AkiEnvironnement.getNewGame()) {
			FunctionAkinator.Log("New Game");
			FlurryAgent.onEvent("Nouvelle partie");

			getContents = new Runnable() {
				@Override
				public void run() {

					// Picks a server index from 0 to 9 and allows 2 attempts; if that fails, the
					// fallback request gets the same attempt count.
					int numero_server = new Random().nextInt(10);
					int nombre_essai_max = 2;
					GameWS WS = new GameWS(getBaseContext());

					if (!WS.get_data_new_game(numero_server, nombre_essai_max))
						WS.get_data_new_game_secours(nombre_essai_max);

					// returnRes touches views, so it must run on the UI thread rather than on this
					// worker.
					runOnUiThread(returnRes);
				}
			};
			_thread = new Thread(null, getContents,
					"Getting content for new game");
			_thread.start();
			// Cleared as soon as the worker starts, so any later initGame takes the resume branch
			// instead of starting another game.
			AkiEnvironnement.setNewGame(false);
		} else {

			FunctionAkinator.Log("On continue la partie");
			FlurryAgent.onEvent("Reprise d'une partie en cours");

			getContents = new Runnable() {
				@Override
				public void run() {
					GameWS WS = new GameWS(getBaseContext());
					WS.get_data_not_this_proposition();
					runOnUiThread(returnRes);
				}
			};
			_thread = new Thread(null, getContents,
					"Getting content for new game");
			_thread.start();
		}
	}

	/**
	 * Without an error it shows the question and wires the buttons; with an error it goes to the
	 * Security screen or shows the result.
	 */
	private void fillData() {
		num_question = (TextView) findViewById(R.id.QuestionNumber);

		if (AkiEnvironnement.isError() == false) {
			// getNumQuestion is zero-based, so a value of 0 is shown as question 1.
			num_question.setText(getString(R.string.QuestionKey) + " "
					+ (AkiEnvironnement.getNumQuestion() + 1));
			txt_question.setText(AkiEnvironnement.getQuestion());

			Change_Aki_face();

			// The listeners are registered again on each call and replace the ones set earlier.
			_btnYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Locking first disables every button, so a second tap cannot start another
					// request while this one is running.
					lock_button();
					AkiEnvironnement.tap();
					new_question(YES);
					_btnYes.setTextColor(Color.parseColor("#B1B5C1"));
				}
			});
			_btnNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lock_button();
					AkiEnvironnement.tap();
					_btnNo.setTextColor(Color.parseColor("#B1B5C1"));
					new_question(NO);

				}
			});
			_btnDontKnow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lock_button();
					AkiEnvironnement.tap();
					_btnDontKnow.setTextColor(Color.parseColor("#B1B5C1"));
					new_question(DONTKNOW);
				}
			});

			_btnProbably.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lock_button();
					AkiEnvironnement.tap();
					_btnProbably.setTextColor(Color.parseColor("#B1B5C1"));
					new_question(PROBABLY);
				}
			});
			_btnProbablyNot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lock_button();
					AkiEnvironnement.tap();
					_btnProbablyNot.setTextColor(Color.parseColor("#B1B5C1"));
					new_question(PROBABLYNOT);
				}
			});

			_btnYes.setText(R.string.Yes);
			_btnNo.setText(R.string.No);
			_btnDontKnow.setText(R.string.Dont_know);
			_btnProbably.setText(R.string.Probably);
			_btnProbablyNot.setText(R.string.Probably_not);
		} else {
			// The question text is passed to the Security screen as the "SECURITY" extra, and this
			// screen finishes first so it is not kept behind it.
			if (AkiEnvironnement.isSecurityIssue()) {
				Intent security = new Intent(this, Security.class);
				security.putExtra("SECURITY", AkiEnvironnement.getQuestion());

				finish();
				startActivity(security);
			}
			// Résultat
			else {
				try {
					// Result face 9; if decoding it runs out of memory, the call is retried with
					// face -1 and only the background.
					AkiEnvironnement.ImageViewAkinator(
							AkiEnvironnement.set_aki_face_id(9),
							AkiEnvironnement.get_background_id());
				} catch (OutOfMemoryError e1) {
					AkiEnvironnement.ImageViewAkinator(-1,
							AkiEnvironnement.get_background_id());
				}

				_btnYes.setText(" ");
				_btnYes.setClickable(false);
				_btnNo.setText(" ");
				_btnNo.setClickable(false);
				_btnDontKnow.setText(" ");
				_btnDontKnow.setClickable(false);
				_btnProbably.setText(" ");
				_btnProbably.setClickable(false);
				_btnProbablyNot.setText(" ");
				_btnProbablyNot.setClickable(false);

				txt_question.setText(AkiEnvironnement.getQuestion());
			}
		}
	}// fillData

	/**
	 * An OutOfMemoryError is swallowed, so the face that was already shown stays in place.
	 */
	private void Change_Aki_face() {
		int id_ressource_image = AkiEnvironnement.get_aki_face_id();
		if (id_ressource_image != -1) {
			try {
				AkiEnvironnement.ImageViewAkinator(id_ressource_image,
						AkiEnvironnement.get_background_id());
			} catch (OutOfMemoryError e) {
			}
		}
		GameApp.printUsedMemory();
	}

	private void redimensionne() {
		int height = 0;
		int width = 0;
		int width_btn_YesNoMayBe = 0;
		int width_btn_probably = 0;
		int width_akinometer = 0;
		int height_akinometer = 0;

		width = AkiEnvironnement.getWidth_screen();
		height = AkiEnvironnement.getHeight_screen();

		// For a 480x800 portrait screen these give 144, 216, 240 and 320; in portrait only the
		// akinometer pair is applied further down.
		width_btn_YesNoMayBe = (int) (width * 0.30);
		width_btn_probably = (int) (width * 0.45);
		width_akinometer = (int) (width * 0.5);
		height_akinometer = (int) (height * 0.4);

		// Only orientations other than portrait set explicit minimums: both button widths become
		// 30%, and button height is 10% of the screen height capped at 50 (height 320 gives 32).
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			width_btn_YesNoMayBe = (int) (width * 0.30);
			width_btn_probably = (int) (width * 0.30);

			int height_btn = (int) (height * 0.10);
			FunctionAkinator.Log("height : " + height_btn);
			if (height_btn > 50) {
				height_btn = 50;
			}
			// TODO : Altérer la taille/rapport du texte dépendament de la
			// résolution de l'écran

			FunctionAkinator.Log("height : " + height_btn);

			// On an 800x480 screen the akinometer gets 240 and 96.
			width_akinometer = (int) (width * 0.30);
			height_akinometer = (int) (height * 0.20);

			_akinometer.setMaxHeight(width_akinometer);
			_akinometer.setMaxWidth(height_akinometer);

			_btnYes.setMinimumWidth(width_btn_YesNoMayBe);
			_btnNo.setMinimumWidth(width_btn_YesNoMayBe);
			_btnDontKnow.setMinimumWidth(width_btn_YesNoMayBe);
			_btnProbably.setMinimumWidth(width_btn_probably);
			_btnProbablyNot.setMinimumWidth(width_btn_probably);

			_btnYes.setMinHeight(height_btn);
			_btnNo.setMinHeight(height_btn);
			_btnDontKnow.setMinHeight(height_btn);
			_btnProbably.setMinHeight(height_btn);
			_btnProbablyNot.setMinHeight(height_btn);
		}

		// INVISIBLE rather than GONE keeps the akinometer's layout space, so the buttons do not
		// shift.
		if (AkiEnvironnement.isAkinometerAvailable()) {
			_akinometer.setVisibility(View.VISIBLE);
			_akinometer.setMinimumHeight(width_akinometer);
			_akinometer.setMinimumWidth(height_akinometer);
		} else {
			_akinometer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each launcher reassigns this field; a Thread keeps the runnable it was built with, so
	 * reassigning the field does not affect a worker that is already running.
	 */
	private Runnable getContents;
	private Runnable returnAkinometer = new Runnable() {

		public void run() {

			FunctionAkinator.Log("fin du process on va lancer l'akinometer");
			// If the soft reference was cleared, get() yields null and start() throws
			// NullPointerException; this is ignored and the akinometer stays without animation.
			try {

				_akinometer.setBackgroundDrawable(animometerAnimation.get());
				animometerAnimation.get().start();
				FunctionAkinator.Log("fin annim");
			} catch (NullPointerException e) {
			}
		}
	};

	/**
	 * Called from every unlock_button, so each answer cycle reloads the animation on a new worker.
	 */
	private void change_akinometer() {

		if (AkiEnvironnement.isAkinometerAvailable()) {
			try {
				getContents = new Runnable() {
					@Override
					public void run() {

						FunctionAkinator.Log("Process en cours");
						// Replaces the shared static instance that new_question uses afterwards.
						WS = new GameWS(getBaseContext());
						animometerAnimation = new SoftReference<AnimationDrawable>(
								WS.getAnimationAkinometer());

						runOnUiThread(returnAkinometer);
					}
				};
				_thread = new Thread(null, getContents,
						"Getting content for new game");
				_thread.start();
			} catch (OutOfMemoryError outE) {
				FunctionAkinator.Log("e", "Akinometer", outE);
				AkiEnvironnement.setAkinometerAvailable(false);
			}
		}
	}

	/**
	 * Proceeds only when the web service and game number are non-null and non-empty and the
	 * signature is non-null; otherwise it only logs, and because no returnRes is posted the
	 * buttons stay locked.
	 */
	public void new_question(final int answer) {

		if (AkiEnvironnement.getWebService() != null
				&& AkiEnvironnement.getNumGame() != null
				&& AkiEnvironnement.getSignature() != null) {

			if (AkiEnvironnement.getWebService().equals("")
					|| AkiEnvironnement.getNumGame().equals("")
					|| AkiEnvironnement.getNumGame().equals("")) {
				FunctionAkinator.Log("Be patient !");
			} else {

				Bundle extras = new Bundle();
				extras.putInt("Question number",
						AkiEnvironnement.getNumQuestion());

				// The propose branch runs on the calling thread and posts no returnRes of its own.
				if (WS.canPropose()) {
					WS.propose();
				} else {
					getContents = new Runnable() {
						public void run() {
							try {
								WS.get_data_new_question(answer);

							} catch (Exception e) {
								FunctionAkinator.Log("e",
										"Probleme lors du process de new question ",
										e);
							} finally {
								// Posted from finally, so the screen unlocks and redraws even when
								// the request throws.
								runOnUiThread(returnRes);
							}
						}
					};

					_thread = new Thread(null, getContents,
							"Getting content for new question");
					_thread.start();
				}
			}
		} else {
			FunctionAkinator.Log("Be patient !");
		}
		GameApp.printUsedMemory();
	}

	/**
	 * Resets all five text colors changed by the button listeners, redraws from GameApp, then
	 * re-enables input and starts the akinometer reload.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			String color_hexa = "#3B372C";
			_btnYes.setTextColor(Color.parseColor(color_hexa));
			_btnNo.setTextColor(Color.parseColor(color_hexa));
			_btnDontKnow.setTextColor(Color.parseColor(color_hexa));
			_btnProbably.setTextColor(Color.parseColor(color_hexa));
			_btnProbablyNot.setTextColor(Color.parseColor(color_hexa));

			fillData();
			unlock_button();
		}

	};

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		unlock_button();
		// Sets face 19 and redraws it, then reapplies sizing for the new configuration.
		AkiEnvironnement.set_aki_face_id(19);
		Change_Aki_face();
		redimensionne();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with GameApp again, then redraws the face and question from the
		// stored state.
		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.set_aki_face_id(19);
		Change_Aki_face();
		if (AkiEnvironnement.isAkinometerAvailable()) {
			_akinometer.setVisibility(View.VISIBLE);
		} else {
			_akinometer.setVisibility(View.INVISIBLE);
		}

		int id_image = AkiEnvironnement.get_aki_face_id();
		if (id_image != -1) {
			AkiEnvironnement.ImageViewAkinator(id_image,
					AkiEnvironnement.get_background_id());
		}

		fillData();
		AkiEnvironnement.SetBackground();
	}

	private void lock_button() {
		// The reference is dereferenced at once, while the layout still holds the view, so get()
		// returns the progress bar.
		WeakReference<ProgressBar> _cercle = new WeakReference<ProgressBar>(
				(ProgressBar) findViewById(R.id.ProgressBar));
		_cercle.get().setVisibility(View.VISIBLE);

		num_question = (TextView) findViewById(R.id.QuestionNumber);
		num_question.setVisibility(View.INVISIBLE);
		txt_question.setText("");

		_btnYes.setClickable(false);
		_btnNo.setClickable(false);
		_btnDontKnow.setClickable(false);
		_btnProbably.setClickable(false);
		_btnProbablyNot.setClickable(false);
	}

	private void unlock_button() {
		// Focus goes to No and then to Yes, so Yes ends up with the focus.
		this._btnNo.requestFocus();
		this._btnYes.requestFocus();

		WeakReference<ProgressBar> _cercle = new WeakReference<ProgressBar>(
				(ProgressBar) findViewById(R.id.ProgressBar));
		_cercle.get().setVisibility(View.INVISIBLE);

		num_question = (TextView) findViewById(R.id.QuestionNumber);
		num_question.setVisibility(View.VISIBLE);
		change_akinometer();

		_btnYes.setClickable(true);
		_btnNo.setClickable(true);
		_btnDontKnow.setClickable(true);
		_btnProbably.setClickable(true);
		_btnProbablyNot.setClickable(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game, menu);
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		Bundle extras = new Bundle();
		extras.putString("title", (String) item.getTitle());

		switch (item.getItemId()) {
		case R.id.menuAccueil:
			// Home frees the game resources in GameApp before closing, the same as Back.
			AkiEnvironnement.freeRessource();
			finish();
			break;
		case R.id.menuOptions:
			Intent option = new Intent(this, Options.class);
			startActivity(option);
			break;
		default:
			result = false;
			break;
		}
		return (result);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back frees the game resources before finishing. Keys other than Back and Menu go to the
		// default Activity handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AkiEnvironnement.freeRessource();
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU)
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Back and Menu are reported as consumed; any other key gets the result of the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		FunctionAkinator.Log("e", "onLowMemory GAME");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, so the two callbacks stay paired.
		FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
