package net.lanrevio.akinator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lanrevio.akinator.apps.GameApp;

/**
 * Opens a prebuilt SQLite file copied from the assets on first run, in the context's own database
 * folder. onCreate and onUpgrade do nothing, so the schema always comes from the asset file.
 */
public class AkinatorDatabase extends SQLiteOpenHelper {

	// The context's own database folder, with a trailing "/". Set in the constructor.
	private static String DB_PATH;

	private static String DB_NAME = "akinator.sqlite";

	private SQLiteDatabase myDataBase;

	private final Context myContext;

	private static final String CHAMP_NOM_PERSO = "nom_perso";
	private static final String CHAMP_ID_IMAGE_PERSO = "id_image";

	private GameApp AkiEnvironnement;
	private final String TABLE_PERSO = "Custom";
	private final String CHAMP_IDENTIFIANT_PERSO = "identifiant";

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 */
	public AkinatorDatabase(Context context) {

		// With an empty onUpgrade, raising this version number leaves an already copied file
		// unchanged.
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		AkiEnvironnement = (GameApp) myContext.getApplicationContext();

		try {
			FunctionAkinator.Log("on va creer");
			// True only when the asset was just copied. That first run is the only time the legacy
			// custom.aki file is imported.
			Boolean nouvelle = createDataBase();
			FunctionAkinator.Log("on va ouvrir la base");
			openDataBase();

			if (nouvelle) {
				FunctionAkinator
						.Log("La table a pas etait cree pour la premiere fois on va recupe le vieux contenu");
				String DB_CUSTOME_NAME = "custom.aki";
				ReadAndWrite RWtxt = new ReadAndWrite();
				// On recup tout les nom et image personnalise
				String _all_personalized_names = RWtxt.ReadAFile(myContext,
						DB_CUSTOME_NAME);
				// ReadAFile returns "0" for a missing, empty or unreadable file, so "0" means
				// there is nothing to import.
				if (!_all_personalized_names.equals("0")) {
					// On va reperer tout les nom et l'id des fichiers
					String[] _tab_personalized_names = _all_personalized_names
							.split("\\\"");
					int temp_id_image;
					String temp_identifiant;
					String temp_name;
					for (int i = 1; i < _tab_personalized_names.length - 4; i += 6) {
						temp_identifiant = _tab_personalized_names[i];
						temp_name = _tab_personalized_names[i + 2];
						try {
							temp_id_image = Integer
									.parseInt(_tab_personalized_names[i + 4]);
							FunctionAkinator.Log("On a recup id : "
									+ temp_identifiant + " nom : " + temp_name
									+ " id image : " + temp_id_image);
						} catch (NumberFormatException e) {
							// A record whose image id is not a number is skipped entirely, name
							// included.
							continue;
						}
						InsertPerso(temp_identifiant, temp_name, temp_id_image);
					}
					// Resetting the file to "0" marks the legacy content as consumed.
					RWtxt.WriteAFile(myContext, DB_CUSTOME_NAME, "0");
				}
			} else
				FunctionAkinator.Log("on a deja tout créer");

		} catch (IOException ioe) {
			// Only IOException is caught here. If it is thrown before openDataBase, myDataBase
			// stays null.
			FunctionAkinator.Log("e", "problem lors de la connexion de la db");
		}
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public Boolean createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
			FunctionAkinator.Log("Database already exists...");
			return false;
		} else {

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			// getReadableDatabase above creates the databases directory and an empty file, so the
			// FileOutputStream has somewhere to write.
			try {
				copyDataBase();
			} catch (IOException e) {
				// Rethrown as an Error, which escapes the constructor's IOException catch.
				throw new Error("Error copying database");
			}
		}
		return true;
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DB_NAME;
			// Any SQLiteException counts as "absent", including a file that exists but cannot be
			// opened; such a file is then copied over.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// database don't exist yet.

		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	public void openDataBase() throws SQLException {
		// Open the database
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {

		// myDataBase is a separate handle from the one held by SQLiteOpenHelper, so both must be
		// closed.
		if (myDataBase != null)
			myDataBase.close();

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	// insert un perso : ajoute si l'identifiant et au moins un autre champ sont renseignes
	public long InsertPerso(String identifiant, String nom_perso, int id_image) {
		// Stays -1 unless the identifier is non-empty and at least a name or an image id is given.
		// Otherwise it is the value returned by insert.
		long id = -1;

		ContentValues row = new ContentValues();

		row.put(CHAMP_IDENTIFIANT_PERSO, identifiant);

		Boolean ok_base = false;

		if (nom_perso != null && !nom_perso.equals("")) {
			ok_base = true;
			row.put(CHAMP_NOM_PERSO, nom_perso);
		}

		String value_id_image;
		// -1 means "no image". The column is then left out of the row.
		if (id_image != -1) {
			value_id_image = "" + id_image;
			if (value_id_image != null && !value_id_image.equals("")) {
				ok_base = true;
				row.put(CHAMP_ID_IMAGE_PERSO, value_id_image);
			}
		}

		if (ok_base && identifiant != null && !identifiant.equals(""))
			try {
				id = myDataBase.insert(TABLE_PERSO, null, row);
			} catch (SQLiteException sqlE) {
				FunctionAkinator.Log("e", "error insert", sqlE);
				return -1;
			}

		return id;
	}

	/**
	 * On a match, copies the name, image id and resolved image path into GameApp. Returns false
	 * when there is no row or the query fails.
	 */
	public Boolean SelectPerso(String identifiant) {
		String etr[] = new String[] { CHAMP_NOM_PERSO, CHAMP_ID_IMAGE_PERSO };
		String cond = CHAMP_IDENTIFIANT_PERSO + "=?";
		try {
			Cursor dbCursor = myDataBase.query(TABLE_PERSO, etr, cond,
					new String[] { String.valueOf(identifiant) },
					null, null, null);
			if (!dbCursor.moveToFirst()) {
				dbCursor.close();
				return false;
			} else {
				// Column indexes follow the projection order in etr: 0 is the name, 1 is the image
				// id.
				AkiEnvironnement.setProposition(dbCursor.getString(0));
				AkiEnvironnement.setId_image_personnalise(dbCursor.getInt(1));
				String path_image = FunctionAkinator
						.get_path_image_from_id(
								AkiEnvironnement.getActivity(),
								AkiEnvironnement.getId_image_personnalise());
				AkiEnvironnement.set_path_image_personnalise(path_image);
				dbCursor.close();
				return true;
			}
		} catch (SQLiteException sqlE) {
			return false;
		}
	}

	public boolean UpdatePerso(String identifiant, String nom_perso,
			int id_image) {
		FunctionAkinator.Log("identifiant :" + identifiant + " nom: "
				+ nom_perso + " id: " + id_image);
		ContentValues row = new ContentValues();
		Boolean ok = false;
		if (nom_perso != null && !nom_perso.equals("")) {
			ok = true;
			row.put(CHAMP_NOM_PERSO, nom_perso);
		}
		if (id_image != -1) {
			row.put(CHAMP_ID_IMAGE_PERSO, id_image);
			ok = true;
		}

		// creation du where
		String cond = CHAMP_IDENTIFIANT_PERSO + "=?";

		int result = 0;
		// Nothing is updated without an identifier and at least one field. Returns true only if a
		// row changed.
		if (ok && identifiant != null && !identifiant.equals("")) {
			result = myDataBase.update(TABLE_PERSO, row, cond,
					new String[] { identifiant });
		}
		return (result > 0);
	}

	public Boolean DeletePerso(String identifiant) {
		String cond = CHAMP_IDENTIFIANT_PERSO + "=?";
		// String.valueOf turns a null identifier into the text "null", which is then matched
		// literally.
		int result = myDataBase.delete(TABLE_PERSO, cond,
				new String[] { String.valueOf(identifiant) });
		if (result == 0)
			return false;
		else
			return true;

	}
}
