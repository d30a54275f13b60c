/*
 * Keeps one process-wide copy of the game, stats and options, which the server clients of this
 * package fill through plain setters and read back. Stats and options are loaded by initUserData,
 * and each of their setters writes its file at once, so a field and its file move together.
 * freeRessource clears the per-game fields for the next game and leaves stats and options as they
 * are. Faces and backgrounds are looked up by resource name from the effective style, which
 * follows the hour when the style is "time".
 */
package net.lanrevio.akinator.apps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.lanrevio.akinator.R;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.ReadAndWrite;

/**
 * The application object every screen casts to. It holds the state of the current game, the
 * stats and options (kept in small files through ReadAndWrite, where "0" means unset), the style
 * with its faces and scenes, the screen size, the current activity and the server URLs.
 */
public class GameApp extends Application {

	// Files of the stats and options
	private static final String FILE_NB_GAME_PLAYED = "nbGamePlayed";
	/**
	 * Each stat is stored as its decimal text, e.g. "12". A file that cannot be parsed reads back
	 * as 0.
	 */
	private static final String FILE_NB_GAME_WON = "nbGameWon";
	private static final String FILE_NB_GLOBAL_GAME = "nbGlobalGame";
	private static final String FILE_OPTION_AKINOMETER = "optionAkinometer";
	private static final String FILE_OPTION_VIBRATION = "optionVibration";
	/**
	 * Holds whether propositions show the player's custom name and picture. It is read into
	 * showProposition.
	 */
	private static final String FILE_OPTION_PERSONNALISATION = "optionPersonnalisation";
	/**
	 * Holds the style name itself, not an on/off code. "0" or empty there means the "time" style.
	 */
	private static final String FILE_OPTION_STYLE = "optionStyle";

	// Options are stored as "1" (on) or "2" (off), so that "0" stays "unset"
	private static final String OPTION_ON = "1";
	private static final String OPTION_OFF = "2";

	private static final String FLURRY_LICENCE = "GENIE-ANALYTICS-KEY";

	/**
	 * Faces are numbered 1 to 19 in every style, and set_aki_face_id clamps to this range.
	 */
	private static final int NB_FACES = 19;

	/**
	 * Activity last passed to setActivity, used to reach its window and its Akinator view. It is
	 * null until one is set.
	 */
	private Activity activity;

	// Stats
	private int nbGamePlayed = 0;
	private int nbGameWon = 0;
	private int nbGlobalGame = 0;

	// Options
	private boolean akinometerAvailable = true;
	/**
	 * These match the defaults initUserData keeps when a file holds neither option code: vibration
	 * off, akinometer and custom propositions on, style "time".
	 */
	private boolean canVibrate = false;
	private boolean showProposition = true;
	private String styleAkinator = "time";

	// Game
	private boolean newGame = true;
	/**
	 * Base URL of the server that accepted new_session. Every later request is built on it, and it
	 * stays empty until a game has started.
	 */
	private String webService = "";
	/**
	 * Session and signature of the current game, sent URL-encoded with every request.
	 */
	private String numGame = "";
	private String signature = "";
	/**
	 * Step number the server returned with the last question, sent back as step= on answer,
	 * exclusion and list.
	 */
	private int numQuestion = 0;
	private String question = "";
	/**
	 * error alone means a failure whose message is in question. error together with securityIssue
	 * means a captcha is requested, and question holds what the server sent with it.
	 */
	private boolean error = false;
	private boolean securityIssue = false;
	/**
	 * Captcha typed by the player, sent once with the next answer or exclusion and then cleared.
	 */
	private String captcha = "";
	/**
	 * Kept within 0 to 100 by GameWS, which also picks the face from it.
	 */
	private int progression = 0;
	private boolean canPropose = false;
	/**
	 * -1 means no face chosen yet or no drawable found for it.
	 */
	private int aki_face_id = -1;

	// Proposition
	private String proposition = "";
	private String description = "";
	private String propositionImageId = "";
	private String url_image = "";
	/**
	 * A soft reference lets the system reclaim the photo under memory pressure, so get() on it may
	 * return null.
	 */
	private SoftReference<Bitmap> srPhotoBitmap = new SoftReference<Bitmap>(null);
	private String nomPersonnalise = "";
	private String nom_a_afficher = "";
	/**
	 * -1 means no custom picture id.
	 */
	private int id_image_personnalise = -1;
	private String path_image_personnalise = "";

	// End of game
	private String details = "";
	private int time = 0;
	private String date = "";

//=========================================================
//================ ACTIVITY AND SCREEN ====================
//=========================================================

	public void setActivity(Activity a) {
		activity = a;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Read from the display metrics on each call rather than cached.
	 */
	public int getWidth_screen() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeight_screen() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public String getFlurryLicence() {
		return FLURRY_LICENCE;
	}

	/**
	 * Gives a 50 ms vibration only when the vibration option is on.
	 */
	public void tap() {
		if (canVibrate) {
			Vibrator vibreur = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// getSystemService may return null, and then nothing happens.
			if (vibreur != null)
				vibreur.vibrate(50);
		}
	}

//=========================================================
//=================== STATS AND OPTIONS ===================
//=========================================================

	/**
	 * Reads the stats and options from their files. An unset file ("0") keeps the default.
	 */
	public void initUserData() {
		// Each value falls back on its own, so one bad file does not affect the others.
		nbGamePlayed = readInt(FILE_NB_GAME_PLAYED);
		nbGameWon = readInt(FILE_NB_GAME_WON);
		nbGlobalGame = readInt(FILE_NB_GLOBAL_GAME);
		akinometerAvailable = readOption(FILE_OPTION_AKINOMETER, true);
		canVibrate = readOption(FILE_OPTION_VIBRATION, false);
		showProposition = readOption(FILE_OPTION_PERSONNALISATION, true);
		// The style is free text, so it is read directly rather than through readOption.
		String style = new ReadAndWrite().ReadAFile(this, FILE_OPTION_STYLE);
		if (style == null || style.equals("0") || style.equals(""))
			styleAkinator = "time";
		else
			styleAkinator = style;
	}

	/**
	 * Any exception while reading or parsing gives 0, the same value as an unset file.
	 */
	private int readInt(String file) {
		try {
			return Integer.parseInt(new ReadAndWrite().ReadAFile(this, file).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Only the exact strings "1" and "2" count. "0", null or anything else, e.g. "yes", returns
	 * defaut.
	 */
	private boolean readOption(String file, boolean defaut) {
		String value = new ReadAndWrite().ReadAFile(this, file);
		if (OPTION_ON.equals(value))
			return true;
		if (OPTION_OFF.equals(value))
			return false;
		return defaut;
	}

	/**
	 * A RuntimeException while writing is logged and dropped, so the field keeps its new value for
	 * this run while the file may still hold the old one.
	 */
	private void save(String file, String value) {
		try {
			new ReadAndWrite().WriteAFile(this, file, value);
		} catch (RuntimeException e) {
			FunctionAkinator.Log("e", "cannot save " + file, e);
		}
	}

	/**
	 * Surrounding spaces are trimmed, so " 12 " gives 12, while "abc" or null gives 0.
	 */
	private int parseStat(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public int getNbGamePlayed() {
		return nbGamePlayed;
	}

	/**
	 * Takes text, normalizes it through parseStat and saves the resulting number, so "07" is
	 * stored as "7".
	 */
	public void setNbGamePlayed(String n) {
		nbGamePlayed = parseStat(n);
		save(FILE_NB_GAME_PLAYED, "" + nbGamePlayed);
	}

	public int getNbGameWon() {
		return nbGameWon;
	}

	public void setNbGameWon(String n) {
		nbGameWon = parseStat(n);
		save(FILE_NB_GAME_WON, "" + nbGameWon);
	}

	public int getNbGlobalGame() {
		return nbGlobalGame;
	}

	public void setNbGlobalGame(String n) {
		nbGlobalGame = parseStat(n);
		save(FILE_NB_GLOBAL_GAME, "" + nbGlobalGame);
	}

	public boolean isAkinometerAvailable() {
		return akinometerAvailable;
	}

	public void setAkinometerAvailable(boolean b) {
		akinometerAvailable = b;
		save(FILE_OPTION_AKINOMETER, b ? OPTION_ON : OPTION_OFF);
	}

	public boolean isVibratationAvailable() {
		return canVibrate;
	}

	public void setCanVibrate(boolean b) {
		canVibrate = b;
		save(FILE_OPTION_VIBRATION, b ? OPTION_ON : OPTION_OFF);
	}

	public boolean arePropositionShowed() {
		return showProposition;
	}

	public void setShowProposition(boolean b) {
		showProposition = b;
		save(FILE_OPTION_PERSONNALISATION, b ? OPTION_ON : OPTION_OFF);
	}

	public String getStyleAkinator() {
		return styleAkinator;
	}

	/**
	 * null, empty and "0" all become "time", the same rule initUserData uses, so the stored file
	 * never holds the unset value.
	 */
	public void setStyleAkinator(String style) {
		if (style == null || style.equals("") || style.equals("0"))
			style = "time";
		styleAkinator = style;
		save(FILE_OPTION_STYLE, style);
	}

	public void LogOption() {
		FunctionAkinator.Log("Options : akinometer " + akinometerAvailable + ", vibration "
				+ canVibrate + ", personnalisation " + showProposition + ", style "
				+ styleAkinator);
	}

//=========================================================
//================= STYLE, FACES, SCENES ==================
//=========================================================

	/**
	 * The style really shown: "time" is night from 20:00 to 06:00 and normal otherwise.
	 */
	private String getEffectiveStyle() {
		// Unknown style names fall through to normal, so any stored string yields a usable style.
		String style = styleAkinator;
		if (style.equals("time")) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Hours 20 to 23 and 0 to 5 are night. At 05:59 the hour is 5 and gives night; at
			// 06:00 it is 6 and gives normal.
			if (hour >= 20 || hour < 6)
				return "night";
			return "normal";
		}
		if (style.equals("dj") || style.equals("summer") || style.equals("winter")
				|| style.equals("night"))
			return style;
		return "normal";
	}

	/**
	 * Uses the effective style, so with "time" the result depends on the hour at each call.
	 * Normal, and with it any unknown style, gives agrabah.
	 */
	public int get_background_id() {
		String style = getEffectiveStyle();
		if (style.equals("night"))
			return R.drawable.nuit;
		if (style.equals("summer"))
			return R.drawable.plage;
		if (style.equals("winter"))
			return R.drawable.montagne;
		if (style.equals("dj"))
			return R.drawable.black;
		return R.drawable.agrabah;
	}

	public int get_aki_face_id() {
		return aki_face_id;
	}

	/**
	 * Stores and returns the resource id of face n (1 to 19) of the current style, -1 when missing.
	 */
	public int set_aki_face_id(int n) {
		// Out-of-range numbers are clamped: 0 becomes 1 and 25 becomes 19.
		if (n < 1)
			n = 1;
		if (n > NB_FACES)
			n = NB_FACES;
		String style = getEffectiveStyle();
		// Normal faces have no prefix: face 5 is akinator_5 in the normal style and
		// night_akinator_5 in the night style.
		String prefix = style.equals("normal") ? "" : style + "_";
		int id = getResources().getIdentifier(prefix + "akinator_" + n, "drawable",
				getPackageName());
		// getIdentifier returns 0 when no drawable has that name, and that is stored as -1 so
		// callers can test for a missing face.
		aki_face_id = (id == 0) ? -1 : id;
		return aki_face_id;
	}

	public void SetBackground() {
		// Does nothing when no activity is registered.
		Activity a = getActivity();
		if (a != null)
			a.getWindow().setBackgroundDrawableResource(get_background_id());
	}

	/**
	 * A face of -1 keeps the image already shown, while the background is always replaced. Nothing
	 * happens without an activity or an Akinator view.
	 */
	public void ImageViewAkinator(int face, int background) {
		Activity a = getActivity();
		if (a == null)
			return;
		ImageView akinator = (ImageView) a.findViewById(R.id.Akinator);
		if (akinator == null)
			return;
		if (face != -1)
			akinator.setImageResource(face);
		akinator.setBackgroundResource(background);
	}

//=========================================================
//======================== MEMORY =========================
//=========================================================

	public void check_memory() {
		// Values are in KiB (bytes divided by 1024) and are only logged.
		Runtime rt = Runtime.getRuntime();
		FunctionAkinator.Log("Memory max " + rt.maxMemory() / 1024 + " ko, total "
				+ rt.totalMemory() / 1024 + " ko, free " + rt.freeMemory() / 1024 + " ko");
	}

	public static void printUsedMemory() {
		Runtime rt = Runtime.getRuntime();
		// Used memory is the heap allocated minus its free part, in KiB.
		FunctionAkinator.Log("Used memory " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " ko");
	}

	/**
	 * Resets the whole game state (stats and options stay) and asks for a new game.
	 */
	public void freeRessource() {
		// Stats and options are untouched. The photo reference is replaced by an empty one rather
		// than null, so getSrPhotoBitmap stays non-null.
		newGame = true;
		webService = "";
		numGame = "";
		signature = "";
		numQuestion = 0;
		question = "";
		error = false;
		securityIssue = false;
		captcha = "";
		progression = 0;
		canPropose = false;
		aki_face_id = -1;
		proposition = "";
		description = "";
		propositionImageId = "";
		url_image = "";
		srPhotoBitmap = new SoftReference<Bitmap>(null);
		nomPersonnalise = "";
		nom_a_afficher = "";
		id_image_personnalise = -1;
		path_image_personnalise = "";
		details = "";
		time = 0;
		date = "";
	}

//=========================================================
//======================== SERVERS ========================
//=========================================================

	public String getServeurURL(int n) {
		// Server n is the base plus "ws" and n, e.g. n = 3 gives base + "ws3/". The trailing slash
		// lets request names be appended directly.
		return getString(R.string.WebServUrlKey) + "ws" + n + "/";
	}

	/**
	 * rescue/ and captcha/ share the same base as the numbered servers.
	 */
	public String getRescueServeurURL() {
		return getString(R.string.WebServUrlKey) + "rescue/";
	}

	public String getServeurImage() {
		return getString(R.string.WebServUrlKey) + "captcha/";
	}

	/**
	 * Photo names from the list answer are appended to this base.
	 */
	public String getPhotoServeurURL() {
		return getString(R.string.PhotoUrlKey);
	}

//=========================================================
//========================= GAME ==========================
//=========================================================

	public boolean getNewGame() {
		return newGame;
	}

	public void setNewGame(boolean b) {
		newGame = b;
	}

	public String getWebService() {
		return webService;
	}

	public void setWebService(String s) {
		webService = s;
	}

	public String getNumGame() {
		return numGame;
	}

	public void setNumGame(String s) {
		numGame = s;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String s) {
		signature = s;
	}

	public int getNumQuestion() {
		return numQuestion;
	}

	public void setNumQuestion(int n) {
		numQuestion = n;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String s) {
		question = s;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean b) {
		error = b;
	}

	public boolean isSecurityIssue() {
		return securityIssue;
	}

	public void setSecurityIssue(boolean b) {
		securityIssue = b;
	}

	public String getCaptcha() {
		return captcha;
	}

	/**
	 * The code typed on the Security screen: the game leaves its captcha state, or Game's onResume,
	 * which refills from that state, would open Security again before the server has answered.
	 */
	public void setCaptcha(String s) {
		captcha = s;
		error = false;
		securityIssue = false;
		question = "";
	}

	public int getProgression() {
		return progression;
	}

	public void setProgression(int n) {
		progression = n;
	}

	public boolean getCanPropose() {
		return canPropose;
	}

	public void setCanPropose(boolean b) {
		canPropose = b;
	}

//=========================================================
//====================== PROPOSITION ======================
//=========================================================

	public String getProposition() {
		return proposition;
	}

	public void setProposition(String s) {
		proposition = s;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String s) {
		description = s;
	}

	public String getPropositionImageId() {
		return propositionImageId;
	}

	public void setPropositionImageId(String s) {
		propositionImageId = s;
	}

	public String getUrl_image() {
		return url_image;
	}

	public void setUrl_image(String s) {
		url_image = s;
	}

	public SoftReference<Bitmap> getSrPhotoBitmap() {
		return srPhotoBitmap;
	}

	/**
	 * null is kept as an empty reference, so getSrPhotoBitmap() never returns null.
	 */
	public void setSrPhotoBitmap(SoftReference<Bitmap> sr) {
		srPhotoBitmap = (sr == null) ? new SoftReference<Bitmap>(null) : sr;
	}

	public String getNomPersonnalise() {
		return nomPersonnalise;
	}

	public void setNomPersonnalise(String s) {
		nomPersonnalise = s;
	}

	public String getNom_a_afficher() {
		return nom_a_afficher;
	}

	public void setNom_a_afficher(String s) {
		nom_a_afficher = s;
	}

	public int getId_image_personnalise() {
		return id_image_personnalise;
	}

	public void setId_image_personnalise(int id) {
		id_image_personnalise = id;
	}

	public String get_path_image_personnalise() {
		return path_image_personnalise;
	}

	public void set_path_image_personnalise(String path) {
		path_image_personnalise = path;
	}

	/**
	 * The custom picture, or null when there is none or it cannot be decoded.
	 */
	public Bitmap getBitmapFromPath() {
		// An empty path returns null without touching the file system. decodeFile itself returns
		// null when the file cannot be decoded.
		if (path_image_personnalise == null || path_image_personnalise.equals(""))
			return null;
		return BitmapFactory.decodeFile(path_image_personnalise);
	}

	/**
	 * Title of a camera picture, e.g. "Genie_Name_20240131_142501", with no spaces.
	 */
	public String getNom_donne_a_l_image_personnalisee() {
		// Uses the name to display first, then the server's proposition, then an empty name.
		String nom = nom_a_afficher;
		if (nom == null || nom.equals(""))
			nom = proposition;
		if (nom == null)
			nom = "";
		String horodatage = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Every run of whitespace becomes one underscore, e.g. "Jean  Paul" gives Genie_Jean_Paul_
		// followed by the timestamp.
		return ("Genie_" + nom + "_" + horodatage).replaceAll("\\s+", "_");
	}

//=========================================================
//====================== END OF GAME ======================
//=========================================================

	public String getDetails() {
		return details;
	}

	/**
	 * GameWS starts this as a record? query ending in answers=[ and appends each answer,
	 * comma-separated after the first.
	 */
	public void setDetails(String s) {
		details = s;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int n) {
		time = n;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String s) {
		date = s;
	}
}
