package net.lanrevio.akinator.apps;

import android.content.Context;

import net.lanrevio.akinator.data.FunctionAkinator;

/**
 * Tells the server the guess was right and stores how often that character was played, and when.
 */
public class WinsWS {

	private GameApp AkiEnvironnement;

	public WinsWS(Context context) {
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	public void get_data() {
		String[] values = GameWS.choice(AkiEnvironnement, AkiEnvironnement.getPropositionImageId());
		if (GameWS.isOK(values, 5)) {
			AkiEnvironnement.setTime(GameWS.toInt(values[3]));
			AkiEnvironnement.setDate(values[4]);
		} else {
			FunctionAkinator.Log("e", "choice failed");
		}
	}
}
