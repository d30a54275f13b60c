package net.lanrevio.akinator.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.lanrevio.akinator.Proposition;
import net.lanrevio.akinator.R;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.GetDataFromTheWeb;

/**
 * Client of the game's server for the Game screen: new game, answers, exclusion of a rejected
 * proposition, and the akinometer. Runs on worker threads; only propose() touches the UI.
 * Also holds the helpers shared by the other clients of this package.
 */
public class GameWS {

	/** Duration of one akinometer frame, in ms. */
	private static final int FRAME_DURATION = 20;

	/** Progression shown by the last akinometer animation. */
	private static int lastProgression = 0;

	private Context ctx;
	private GameApp AkiEnvironnement;

	public GameWS(Context context) {
		ctx = context;
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	/**
	 * Tries `new_session` up to nb_essai times on server n. True when a game was started.
	 */
	public boolean get_data_new_game(int n, int nb_essai) {
		return new_game(AkiEnvironnement.getServeurURL(n), nb_essai);
	}

	/**
	 * Same on the rescue server; when that fails too, the game is put in error.
	 */
	public boolean get_data_new_game_secours(int nb_essai) {
		if (new_game(AkiEnvironnement.getRescueServeurURL(), nb_essai))
			return true;
		setFailure();
		return false;
	}

	/**
	 * Sends the answer (with the pending captcha) and stores the next question.
	 */
	public void get_data_new_question(int answer) {
		String url = AkiEnvironnement.getWebService() + "answer?"
				+ sessionParams(AkiEnvironnement) + "&step="
				+ AkiEnvironnement.getNumQuestion() + "&answer=" + answer
				+ captchaParam();
		if (handle(ask(url))) {
			String details = AkiEnvironnement.getDetails();
			AkiEnvironnement.setDetails(details
					+ (details.endsWith("[") ? "" : ",") + answer);
		}
	}

	/**
	 * Drops the last proposed candidate (or resumes after a captcha) and stores the question.
	 */
	public void get_data_not_this_proposition() {
		String url = AkiEnvironnement.getWebService() + "exclusion?"
				+ sessionParams(AkiEnvironnement) + "&step="
				+ AkiEnvironnement.getNumQuestion() + captchaParam();
		handle(ask(url));
	}

	public boolean canPropose() {
		return AkiEnvironnement.getCanPropose();
	}

	/**
	 * Starts Proposition from the current activity, on its UI thread.
	 */
	public void propose() {
		final Activity act = AkiEnvironnement.getActivity();
		act.runOnUiThread(new Runnable() {
			public void run() {
				act.startActivity(new Intent(act, Proposition.class));
			}
		});
	}

	/**
	 * Frames akinometer_(last shown+1) to akinometer_(progression+1), one shot.
	 */
	public AnimationDrawable getAnimationAkinometer() {
		int progression = Math.max(0, Math.min(100, AkiEnvironnement.getProgression()));
		int step = progression >= lastProgression ? 1 : -1;
		Resources res = ctx.getResources();
		String packageName = ctx.getPackageName();
		AnimationDrawable animation = new AnimationDrawable();
		animation.setOneShot(true);
		for (int k = lastProgression;; k += step) {
			int id = res.getIdentifier("akinometer_" + (k + 1), "drawable", packageName);
			if (id != 0)
				animation.addFrame(res.getDrawable(id), FRAME_DURATION);
			if (k == progression)
				break;
		}
		lastProgression = progression;
		return animation;
	}

	private boolean new_game(String server, int nb_essai) {
		for (int i = 0; i < nb_essai; i++) {
			String[] values = ask(server + "new_session");
			if (isOK(values, 7)) {
				AkiEnvironnement.setWebService(server);
				storeQuestion(values);
				AkiEnvironnement.setDetails("record?" + sessionParams(AkiEnvironnement)
						+ "&answers=[");
				lastProgression = 0;
				return true;
			}
			FunctionAkinator.Log("e", "new_session failed on " + server);
		}
		return false;
	}

	/**
	 * Stores an answer of `answer`/`exclusion`: a question, a captcha request or a failure. True
	 * when a question was stored.
	 */
	private boolean handle(String[] values) {
		if (isOK(values, 7)) {
			storeQuestion(values);
			return true;
		}
		if (values != null && values.length >= 2 && "SECURITY".equals(values[0])) {
			AkiEnvironnement.setError(true);
			AkiEnvironnement.setSecurityIssue(true);
			AkiEnvironnement.setQuestion(values[1]);
		} else {
			setFailure();
		}
		return false;
	}

	/**
	 * "OK","session","signature","step","question","progression","canGuess"
	 */
	private void storeQuestion(String[] values) {
		AkiEnvironnement.setNumGame(values[1]);
		AkiEnvironnement.setSignature(values[2]);
		AkiEnvironnement.setNumQuestion(toInt(values[3]));
		AkiEnvironnement.setQuestion(values[4]);
		int progression = Math.max(0, Math.min(100, toInt(values[5])));
		AkiEnvironnement.setProgression(progression);
		AkiEnvironnement.setCanPropose("1".equals(values[6]));
		AkiEnvironnement.set_aki_face_id(1 + progression * 7 / 100);
		AkiEnvironnement.setError(false);
		AkiEnvironnement.setSecurityIssue(false);
	}

	private void setFailure() {
		AkiEnvironnement.setError(true);
		AkiEnvironnement.setSecurityIssue(false);
		AkiEnvironnement.setQuestion(ctx.getString(R.string.ErrorKey));
	}

	/**
	 * "&captcha=..." when a captcha is pending (then cleared), else "".
	 */
	private String captchaParam() {
		String captcha = AkiEnvironnement.getCaptcha();
		if (captcha == null || captcha.equals(""))
			return "";
		AkiEnvironnement.setCaptcha("");
		return "&captcha=" + encode(captcha);
	}

	// Helpers shared by the clients of this package.

	/**
	 * `choice`: the player's character is that id; "OK","id","name","times played","date of
	 * previous play", or null when the request failed.
	 */
	static String[] choice(GameApp app, String id) {
		return ask(app.getWebService() + "choice?" + sessionParams(app) + "&element=" + encode(id));
	}

	/**
	 * GET of url; the answer's values (slots 1, 3, 5... of the body split on '"'), or null when
	 * the request failed.
	 */
	static String[] ask(String url) {
		String body = GetDataFromTheWeb.getContentFrom(url);
		if (body == null)
			return null;
		String[] parts = body.split("\"", -1);
		String[] values = new String[parts.length / 2];
		for (int k = 0; k < values.length; k++)
			values[k] = parts[2 * k + 1];
		return values;
	}

	/**
	 * True when the answer is "OK" with at least length values.
	 */
	static boolean isOK(String[] values, int length) {
		return values != null && values.length >= length && "OK".equals(values[0]);
	}

	/**
	 * "session=S&signature=G" of the current game.
	 */
	static String sessionParams(GameApp app) {
		return "session=" + encode(app.getNumGame()) + "&signature="
				+ encode(app.getSignature());
	}

	static String encode(String value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			try {
				return (int) Double.parseDouble(value.trim());
			} catch (Exception e2) {
				return 0;
			}
		}
	}
}
