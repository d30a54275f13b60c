/*
 * Asks the server for the current game's questions and builds one Order per three returned values,
 * with both answer codes turned into localized answer text.
 */
package net.lanrevio.akinator.apps;

import android.content.Context;

import java.util.ArrayList;

import net.lanrevio.akinator.R;
import net.lanrevio.akinator.data.Order;

/**
 * The game's questions with the player's answer and the chosen character's usual answer.
 */
public class DetailsWS {

	private Context ctx;
	private GameApp AkiEnvironnement;

	public DetailsWS(Context context) {
		ctx = context;
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	/**
	 * `details`: "question","answer code","usual answer code",...
	 */
	public ArrayList<Order> get_data() {
		ArrayList<Order> orders = new ArrayList<Order>();
		String[] values = GameWS.ask(AkiEnvironnement.getWebService() + "details?"
				+ GameWS.sessionParams(AkiEnvironnement));
		if (values == null)
			return orders;
		// Reads values in groups of three: 7 values give two orders and the seventh is dropped. A
		// failed request returns the empty list.
		for (int k = 0; k + 2 < values.length; k += 3)
			orders.add(new Order(values[k], answerText(values[k + 1]),
					answerText(values[k + 2])));
		return orders;
	}

	/**
	 * Codes 0 to 4 map in turn to Yes, No, Don't know, Probably and Probably not. Any other code,
	 * such as 7, gives "".
	 */
	private String answerText(String code) {
		switch (GameWS.toInt(code)) {
		case 0:
			return ctx.getString(R.string.Yes);
		case 1:
			return ctx.getString(R.string.No);
		case 2:
			return ctx.getString(R.string.Dont_know);
		case 3:
			return ctx.getString(R.string.Probably);
		case 4:
			return ctx.getString(R.string.Probably_not);
		default:
			return "";
		}
	}
}
