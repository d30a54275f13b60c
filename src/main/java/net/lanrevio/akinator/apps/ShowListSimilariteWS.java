package net.lanrevio.akinator.apps;

import android.content.Context;

import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.GetDataFromTheWeb;

/**
 * Names like the typed one, the player's pick among them, or a new character.
 */
public class ShowListSimilariteWS {

	private GameApp AkiEnvironnement;
	private String[] perso = { "" };
	private int[] id = { 0 };

	public ShowListSimilariteWS(Context context) {
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	/**
	 * `similar`: the raw body split on '"' ("id1","name1",... at slots 1, 3, ...; "retsemblable" at
	 * slot 1 when none), or null when the request failed.
	 */
	public String[] get_data(String input) {
		String body = GetDataFromTheWeb.getContentFrom(AkiEnvironnement.getWebService()
				+ "similar?" + GameWS.sessionParams(AkiEnvironnement) + "&name="
				+ GameWS.encode(input));
		if (body == null)
			return null;
		return body.split("\"", -1);
	}

	/**
	 * Fills getPerso() and getId() ("" and 0 first) from get_data's array.
	 */
	public void traite_tableau(String[] tableau) {
		int n = (tableau.length / 2) / 2;
		String[] newPerso = new String[n + 1];
		int[] newId = new int[n + 1];
		newPerso[0] = "";
		newId[0] = 0;
		for (int k = 0; k < n; k++) {
			newId[k + 1] = GameWS.toInt(tableau[4 * k + 1]);
			newPerso[k + 1] = tableau[4 * k + 3];
		}
		perso = newPerso;
		id = newId;
	}

	public String[] getPerso() {
		return perso;
	}

	public int[] getId() {
		return id;
	}

	/**
	 * `choice` of the character picked in the list.
	 */
	public void found_in_the_list_of_similarity(int id_choix) {
		String[] values = GameWS.choice(AkiEnvironnement, "" + id_choix);
		if (!GameWS.isOK(values, 1))
			FunctionAkinator.Log("e", "choice failed");
	}

	/**
	 * `new_character`: the server learns the player's character from this game's answers.
	 */
	public void not_found_in_the_list(String name, String description) {
		String[] values = GameWS.ask(AkiEnvironnement.getWebService() + "new_character?"
				+ GameWS.sessionParams(AkiEnvironnement) + "&name=" + GameWS.encode(name)
				+ "&description=" + GameWS.encode(description));
		if (!GameWS.isOK(values, 1))
			FunctionAkinator.Log("e", "new_character failed");
	}
}
