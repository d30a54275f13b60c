/*
 * Asks the server for its guess at the current step and stores the name, description, id and photo
 * URL in GameApp, then downloads the photo at 300 by 300. When custom propositions are on and the
 * database holds a row for that id, the custom name becomes the name to display, and a custom
 * picture, if one decodes, replaces the photo.
 */
package net.lanrevio.akinator.apps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

import net.lanrevio.akinator.data.AkinatorDatabase;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.GetDataFromTheWeb;

/**
 * Fetches the server's current best guess, its photo, and the player's custom name and picture.
 */
public class PropositionWS {

	private Context ctx;
	private GameApp AkiEnvironnement;

	public PropositionWS(Context context) {
		ctx = context;
		AkiEnvironnement = (GameApp) context.getApplicationContext();
	}

	/**
	 * `list`: "OK","id","name","description","photo"
	 */
	public void get_data(Activity act) {
		String[] values = GameWS.ask(AkiEnvironnement.getWebService() + "list?"
				+ GameWS.sessionParams(AkiEnvironnement) + "&step="
				+ AkiEnvironnement.getNumQuestion());
		// On failure nothing is changed, so the previous proposition stays.
		if (!GameWS.isOK(values, 5)) {
			FunctionAkinator.Log("e", "list failed");
			return;
		}
		String id = values[1];
		String name = values[2];
		String photo = values[4];

		AkiEnvironnement.setProposition(name);
		AkiEnvironnement.setDescription(values[3]);
		AkiEnvironnement.setPropositionImageId(id);
		AkiEnvironnement.setUrl_image(AkiEnvironnement.getPhotoServeurURL() + photo);
		Bitmap bmp = null;
		// An empty photo name skips the download and leaves an empty reference.
		if (!photo.equals(""))
			bmp = GetDataFromTheWeb.GetImageFromTheWeb(photo, ctx, 300, 300,
					AkiEnvironnement.getPhotoServeurURL());
		AkiEnvironnement.setSrPhotoBitmap(new SoftReference<Bitmap>(bmp));

		// Custom fields are cleared before the lookup, so a previous character's name or picture
		// never carries over.
		AkiEnvironnement.setNomPersonnalise("");
		AkiEnvironnement.setId_image_personnalise(-1);
		AkiEnvironnement.set_path_image_personnalise("");

		if (AkiEnvironnement.arePropositionShowed()) {
			AkinatorDatabase db = new AkinatorDatabase(ctx);
			try {
				// SelectPerso puts the custom name into the proposition. It is also the name to
				// display on the later screens, which Proposition sets only for other names.
				if (db.SelectPerso(id)) {
					AkiEnvironnement.setNomPersonnalise(AkiEnvironnement.getProposition());
					AkiEnvironnement.setNom_a_afficher(AkiEnvironnement.getNomPersonnalise());
					// Restores the server's name after the custom one was copied out.
					AkiEnvironnement.setProposition(name);
					// Replaces the downloaded photo only when a custom picture decodes.
					Bitmap perso = AkiEnvironnement.getBitmapFromPath();
					if (perso != null)
						AkiEnvironnement.setSrPhotoBitmap(new SoftReference<Bitmap>(perso));
				}
			} finally {
				db.close();
			}
		}
	}
}
