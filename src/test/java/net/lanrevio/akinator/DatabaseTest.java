/*
 * Checks AkinatorDatabase through the app's own files under Robolectric. Building the database the
 * first time creates akinator.sqlite and imports custom.aki, and the second test covers the return
 * values of insert, update and delete. Rows are read back through row(), because SelectPerso only
 * returns whether the row exists and leaves its name and image id on GameApp.
 */
package net.lanrevio.akinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.AkinatorDatabase;
import net.lanrevio.akinator.data.ReadAndWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database helper of the data package: first run, and the custom characters. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final GameApp app = (GameApp) RuntimeEnvironment.getApplication();
	private final ReadAndWrite files = new ReadAndWrite();

	@Test
	public void firstRunCopiesTheAssetAndImportsTheLegacyFile() {
		// "identifiant","nom","id_image" records, the last one included.
		files.WriteAFile(app, "custom.aki", "\"3\",\"Sherlock\",\"12\",\"5\",\"Cleo\",\"x\",\"9\",\"Mozart\",\"14\"");
		AkinatorDatabase db = new AkinatorDatabase(app);
		assertTrue(app.getDatabasePath("akinator.sqlite").isFile());
		assertEquals("Sherlock 12", row(db, "3"));
		assertNull(row(db, "5")); // its image id is no number
		assertEquals("Mozart 14", row(db, "9"));
		// After the import the old file holds only "0".
		assertEquals("0", files.ReadAFile(app, "custom.aki"));
		db.close();

		// A second construction finds the database already there, so this new file content is not
		// imported.
		files.WriteAFile(app, "custom.aki", "\"7\",\"Einstein\",\"15\"");
		db = new AkinatorDatabase(app);
		assertNull("imported again", row(db, "7"));
		db.close();
	}

	@Test
	public void insertSelectUpdateDeleteAndRejects() {
		AkinatorDatabase db = new AkinatorDatabase(app);
		assertTrue(db.InsertPerso("7", "Einstein", 15) > 0);
		assertEquals("Einstein 15", row(db, "7"));
		// An empty name leaves "Einstein" in place while the image id changes from 15 to 21.
		assertTrue(db.UpdatePerso("7", "", 21));
		assertEquals("Einstein 21", row(db, "7"));
		// A negative image id, an unknown id, an empty id or an empty name is rejected: false from
		// UpdatePerso, -1 from InsertPerso.
		assertFalse(db.UpdatePerso("7", "", -1));
		assertFalse(db.UpdatePerso("8", "Curie", 16));
		assertEquals(-1, db.InsertPerso("", "Curie", 16));
		assertEquals(-1, db.InsertPerso("8", "", -1));
		assertNull(row(db, "8"));
		assertTrue(db.DeletePerso("7"));
		assertNull(row(db, "7"));
		// Deleting a row that is already gone returns false.
		assertFalse(db.DeletePerso("7"));
		db.close();
	}

	/** "name image" of the character's row, or null. */
	private String row(AkinatorDatabase db, String id) {
		// The fields are read after SelectPerso because that call is what fills them.
		return db.SelectPerso(id) ? app.getProposition() + " " + app.getId_image_personnalise() : null;
	}
}
