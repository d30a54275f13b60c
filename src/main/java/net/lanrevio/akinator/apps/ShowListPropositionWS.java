/*
 * Fetches the remaining candidates as id and name pairs and keeps them in two parallel arrays.
 * These back a picker whose first entry is blank and a lookup from a picked name back to its id.
 */
package net.lanrevio.akinator.apps;

import android.content.Context;

import net.lanrevio.akinator.data.FunctionAkinator;

/**
 * The server's remaining candidates, for the proposals list.
 */
public class ShowListPropositionWS {

	private GameApp AkiEnvironnement;
	private String[] ids = new String[0];
	private String[] names = new String[0];

	public ShowListPropositionWS(Context context) {
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	/**
	 * `candidates`: "OK","id1","name1","id2","name2",...
	 */
	public void get_data() {
		String[] values = GameWS.ask(AkiEnvironnement.getWebService() + "candidates?"
				+ GameWS.sessionParams(AkiEnvironnement));
		if (!GameWS.isOK(values, 1)) {
			FunctionAkinator.Log("e", "candidates failed");
			return;
		}
		// Pairs follow "OK", and an odd trailing value is dropped: 6 values give (6-1)/2 = 2
		// candidates.
		int n = (values.length - 1) / 2;
		String[] newIds = new String[n];
		String[] newNames = new String[n];
		for (int k = 0; k < n; k++) {
			newIds[k] = values[1 + 2 * k];
			newNames[k] = values[2 + 2 * k];
		}
		// Both arrays are swapped in only after a full parse, and a failed request keeps the
		// previous lists.
		ids = newIds;
		names = newNames;
	}

	/**
	 * "" then the candidates' names.
	 */
	public String[] getPropLabels() {
		// The extra blank slot shifts every name by one, so label k+1 is candidate k.
		String[] labels = new String[names.length + 1];
		labels[0] = "";
		System.arraycopy(names, 0, labels, 1, names.length);
		return labels;
	}

	/**
	 * The id of the candidate with that name, "" when absent.
	 */
	public String findInPropList(String name) {
		// When names repeat, the first match wins.
		for (int k = 0; k < names.length; k++) {
			if (names[k].equals(name))
				return ids[k];
		}
		return "";
	}
}
