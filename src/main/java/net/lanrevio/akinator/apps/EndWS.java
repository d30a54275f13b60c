package net.lanrevio.akinator.apps;

import android.content.Context;

import net.lanrevio.akinator.R;

/**
 * Tells the server which character the player picked and builds the End text.
 */
public class EndWS {

	private Context ctx;
	private GameApp AkiEnvironnement;

	public EndWS(Context context) {
		ctx = context;
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	public String getContent(String id) {
		String[] values = GameWS.choice(AkiEnvironnement, id);
		if (!GameWS.isOK(values, 5))
			return ctx.getString(R.string.ErrorKey);
		return ctx.getString(R.string.ItsKey) + " " + values[2] + ". "
				+ ctx.getString(R.string.alreadyPlayed, GameWS.toInt(values[3]))
				+ " " + values[4];
	}
}
