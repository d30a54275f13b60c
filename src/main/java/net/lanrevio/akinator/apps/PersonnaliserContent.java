package net.lanrevio.akinator.apps;

import android.content.Context;

import net.lanrevio.akinator.data.AkinatorDatabase;

/**
 * Saves and deletes the custom name and picture of the proposed character, keyed by its id
 * (GameApp.getPropositionImageId()), in the app's database.
 */
public class PersonnaliserContent {

	private Context ctx;
	private GameApp AkiEnvironnement;

	public PersonnaliserContent(Context context) {
		ctx = context;
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	/**
	 * Updates the character's row when there is one, else inserts it. id_image -1 means no new
	 * picture.
	 */
	public void sauvegarde_personnalisation(int id_image, String nom) {
		String identifiant = AkiEnvironnement.getPropositionImageId();
		AkinatorDatabase db = new AkinatorDatabase(ctx);
		try {
			if (!db.UpdatePerso(identifiant, nom, id_image))
				db.InsertPerso(identifiant, nom, id_image);
		} finally {
			db.close();
		}
		if (id_image != -1)
			AkiEnvironnement.setId_image_personnalise(id_image);
	}

	/**
	 * Deletes the character's row and clears the custom name and picture: the name to display is
	 * the proposition again. The photo kept in GameApp stays.
	 */
	public void suppression_personnalisation() {
		AkinatorDatabase db = new AkinatorDatabase(ctx);
		try {
			db.DeletePerso(AkiEnvironnement.getPropositionImageId());
		} finally {
			db.close();
		}
		AkiEnvironnement.setNomPersonnalise("");
		AkiEnvironnement.setNom_a_afficher(AkiEnvironnement.getProposition());
		AkiEnvironnement.setId_image_personnalise(-1);
		AkiEnvironnement.set_path_image_personnalise("");
	}
}
