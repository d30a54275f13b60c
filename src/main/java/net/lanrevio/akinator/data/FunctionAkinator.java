package net.lanrevio.akinator.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Locale;

import net.lanrevio.akinator.R;

/**
 * Static helpers for gallery image lookup, preview sizing, sharing and gated logging.
 */
public class FunctionAkinator {

	private static final String TAG = "Aki-Debug";
	/**
	 * While false, every Log overload prints nothing.
	 */
	private static boolean debug = false;

	/**
	 * Returns "" for id -1 or when no existing file is found. It tries the image's first thumbnail
	 * row, then the second, then the full image row. Any exception falls back to the full image
	 * row.
	 */
	public static String get_path_image_from_id(Activity act, int id_image) {
		// On recup le chemin de l'image a partir de son id!
		String path_to_image = "";
		if (id_image != -1) {
			try {
				// Galery
				Uri uri_thumbs = Images.Thumbnails.EXTERNAL_CONTENT_URI;
				String[] projection_image = { Images.Thumbnails.DATA,
						Images.Thumbnails.KIND };
				String etr = Images.Thumbnails.IMAGE_ID + "=" + id_image;
				Cursor mCursor = act.managedQuery(uri_thumbs,
						projection_image, etr, null,
						Images.Thumbnails.KIND + " ASC");

				// On an empty cursor, the getString below throws, which sends control to the
				// Images.Media fallback in the catch.
				mCursor.moveToFirst();
				int columnIndex = mCursor
						.getColumnIndex(Images.Thumbnails.DATA);
				path_to_image = mCursor.getString(columnIndex);
				File image_perso = new File(path_to_image);
				if (!image_perso.exists()) {
					mCursor.moveToNext();
					columnIndex = mCursor.getColumnIndex(Images.Thumbnails.DATA);
					path_to_image = mCursor.getString(columnIndex);
					image_perso = new File(path_to_image);
					if (!image_perso.exists()) {

						// On ne garde que le chmp data
						String[] projection_image_perso = { Images.Media.DATA };
						// careful it depends of the items in model matching constants fields
						etr = Images.Media._ID + "=" + id_image;
						// En meme temps que managedQuery on ajoute l'activité a managedElem
						mCursor = act.managedQuery(
								Images.Media.EXTERNAL_CONTENT_URI,
								projection_image_perso, etr, null, null);
						mCursor.moveToFirst();

						// On recupe l'indice de la colone
						columnIndex = mCursor
								.getColumnIndex(Images.Media.DATA);

						// On recup le nom de la photo que l'on affiche
						path_to_image = mCursor.getString(columnIndex);
					}
				}
			} catch (Exception e) {
				// Fallback used when the thumbnail lookup throws, including when the image has no
				// thumbnail rows.
				try {
					Uri uri_image = Images.Media.EXTERNAL_CONTENT_URI;
					String[] projection_image = { Images.Media.DATA };
					// careful it depends of the items in model matching constants fields
					String etr = Images.Media._ID + "=" + id_image;
					Cursor mCursor = act.managedQuery(uri_image,
							projection_image, etr, null, null);
					mCursor.moveToFirst();
					int columnIndex = mCursor
							.getColumnIndex(Images.Media.DATA);
					path_to_image = mCursor.getString(columnIndex);
				} catch (Exception e2) {
					// On renvoi vide (utile dans le cas ou path_to_image existe mais existe pas
					// dans le file
					path_to_image = "";
				}
			} finally {
				// This also runs after a successful lookup, so a path that is not on disk is
				// returned as "".
				try {
					File image_perso = new File(path_to_image);
					if (!image_perso.exists()) {
						File image_perso2 = new File(path_to_image);
						if (!image_perso2.exists()) {
							path_to_image = "";
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return path_to_image;
	}

	/**
	 * Decodes the file with a sample size picked from its length. After an out-of-memory error or
	 * any exception, the sample size doubles and the decode is retried.
	 */
	public static void display_apercu_photo_perso(Activity act,
			ImageView apercu, String _path_image) {
		// on desalloue
		System.gc();
		FunctionAkinator.Log("i", act.toString() + _path_image);

		// Bitmap Factory...
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap bmp = null;

		// On recup les info sur la taille de l'ecran ainsi que si on est en
		// portrait ou paysage
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width_screen = 0;
		int height_screen = 0;
		if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// if we are in landscape, you need to adjust values
			width_screen = (int) (dm.widthPixels * 0.5);
		} else {
			width_screen = dm.widthPixels;
		}
		// The preview height is always a third of the screen height.
		height_screen = dm.heightPixels / 3;

		// Ouverture de l'image
		int offset_size = 4; // taux de reduction de la taille de l'image choisit
		// de base (1, 2 ,4...) de bas en haut
		int width_image = 0;
		int height_image = 0;
		int fail = 0;
		Boolean image_open = false;
		File file_image = new File(_path_image);
		long length_file = file_image.length();
		// For example, a 450000-byte file gets inSampleSize 2, decoding at half width and half
		// height. Above 600000 bytes the size is 4, and at or below 300000 it is 1.
		if (length_file > 300000) { // + 300 ko on fait une reduction par deux
			if (length_file > 600000)
				offset_size = 4;
			else
				offset_size = 2;
		} else
			offset_size = 1;
		FunctionAkinator.Log("Length file " + length_file
				+ " Taux reduction : " + offset_size);
		// At most five attempts, for fail values 0 to 4. Starting from 1, the sample size goes 1,
		// 2, 4, 8, 16.
		while (!image_open && fail <= 4) {
			try {
				opts.inSampleSize = offset_size;
				bmp = BitmapFactory.decodeFile(_path_image, opts);
				// calcul pour reduire la taille pour que cela rentre à l'écran
				// sans déformer
				width_image = bmp.getWidth();
				height_image = bmp.getHeight();
				image_open = true;
				calcul_taille_image(apercu, width_screen, height_screen,
						width_image, height_image);
				apercu.setImageBitmap(bmp);
			} catch (java.lang.OutOfMemoryError mex) {
				offset_size *= 2;
				fail++;
				image_open = false;
				continue;
			} catch (Exception e) {
				offset_size *= 2;
				fail++;
				image_open = false;
				continue;
			}
		}
		if (!image_open)
			Toast.makeText(act.getBaseContext(),
					"Sorry, we cannot open this picture", Toast.LENGTH_LONG)
					.show();
		System.gc();
	}

	/**
	 * Fits the image into the screen box while keeping its ratio. For a 480x267 box and a 1000x750
	 * image, the box is wider, so the result is 356x267.
	 */
	public static void calcul_taille_image(ImageView apercu, int width_screen,
			int height_screen, int width_image, int height_image) {

		int optimal_height = 0, optimal_width = 0;
		// Calcul du rapport entre l'image et l'ecran
		// Adapt the image size to look the best possible but keep ratio!
		if (((float) width_screen / height_screen) > ((float) width_image / height_image)) {
			optimal_height = height_screen;
			// Adding 0.5 before the int cast rounds to the nearest pixel: 267000/750 = 356.0 gives
			// 356.
			optimal_width = (int) (((float) (width_image * height_screen) / height_image) + 0.5);
			FunctionAkinator
					.Log(" 1 Taille IMAGE :" + width_image + "x" + height_image
							+ " ; Taille ecran : " + width_screen + "x"
							+ height_screen + "  ; Taille image pour rentrer dans l'ecran : "
							+ optimal_width + "x" + optimal_height);
		} else {
			optimal_width = width_screen;
			optimal_height = (int) (((float) (height_image * width_screen) / width_image) + 0.5);
			FunctionAkinator.Log("2 Taille IMAGE :" + width_image + "x"
					+ height_image + " ; Taille ecran : " + width_screen + "x"
					+ height_screen + "  ; Taille image pour rentrer dans l'ecran : "
					+ optimal_width + "x" + optimal_height);
		}

		// Only minimum sizes are set. The view may still grow beyond them.
		apercu.setMinimumHeight(optimal_height);
		apercu.setMinimumWidth(optimal_width);
	}

	/**
	 * Debug dump of the first two rows of the thumbnail and image tables. Each table must hold at
	 * least two rows, or getString on the moved cursor throws.
	 */
	public static void displaySdCard(Activity act) {
		Uri uri = Images.Thumbnails.EXTERNAL_CONTENT_URI;
		Cursor c = act.managedQuery(uri, null, null, null, null);

		FunctionAkinator
				.Log("i", "DISPLAYING THUMBNAILS  = " + c.getCount());
		c.moveToFirst();
		int i, j;
		for (i = 0; i < 2; i++) {
			FunctionAkinator.Log("i",
					"ID = " + c.getString(c.getColumnIndexOrThrow("_id")));
			for (String s : c.getColumnNames()) {
				FunctionAkinator.Log("i", s + "=" + c.getString(c.getColumnIndexOrThrow(s)));
			}
			FunctionAkinator
					.Log("-----------------------------------------------------");
			c.moveToNext();
		}

		uri = Images.Media.EXTERNAL_CONTENT_URI;
		c = act.managedQuery(uri, null, null, null, null);
		FunctionAkinator.Log("i", "DISPLAYING IMAGES  = " + c.getCount());
		c.moveToFirst();
		for (j = 0; j < 2; j++) {
			FunctionAkinator.Log("i",
					"ID = " + c.getString(c.getColumnIndexOrThrow("_id")));
			for (String s : c.getColumnNames()) {
				FunctionAkinator.Log("i", s + "=" + c.getString(c.getColumnIndexOrThrow(s)));
			}
			FunctionAkinator.Log("i",
					"-----------------------------------------------------");
			c.moveToNext();
		}
	}

	// Pour le partage
	public static OnClickListener get_ListenerShare(final Activity act) {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu(act);
			}
		};
		return listener;
	};

	public static void openMenu(Activity act) {
		// Opens the options menu as if the Menu key had been pressed.
		act.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	/**
	 * Shares a text message. It becomes an image share with the file attached when the image id
	 * resolves to an existing file.
	 */
	public static void shareApps(final Activity act, final Context ctx,
			String _nom_perso, int id_image) {
		// subject of the message
		String objet = ctx.getString(R.string.caption) + " " + _nom_perso;
		// Body of the message
		String txt_to_share = ctx.getString(R.string.caption) + " "
				+ _nom_perso + ". " + ctx.getString(R.string.description)
				+ " http://www.share-site.example/share.php?l="
				+ Locale.getDefault().getLanguage();

		// Open the panel for all the sharing
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_SUBJECT, objet);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, txt_to_share);

		// On verifie que l'image existe de meme avec son adresse
		String path_image = FunctionAkinator.get_path_image_from_id(act,
				id_image);
		File image_file = new File(path_image);
		if (!path_image.equals("") && path_image != null
				&& image_file.exists()) {
			// Build the pic
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image_file));
		}
		act.startActivity(Intent.createChooser(share, "Akinator:"));
		FlurryAgent.onEvent("Partage");
		FunctionAkinator.Log(act.toString() + " " + _nom_perso + " " + id_image
				+ " " + path_image);
	}

	public static void Log(String text) {
		if (debug) {
			Log.d(TAG, text);
		}
	}

	/**
	 * "e", "i" and "v" select the level, and any other value logs at debug. type must be non-null
	 * when debug is true.
	 */
	public static void Log(String type, String text) {
		if (debug) {
			if (type.equals("e"))
				Log.e(TAG, text);
			else if (type.equals("i"))
				Log.i(TAG, text);
			else if (type.equals("v"))
				Log.v(TAG, text);
			else
				Log.d(TAG, text);
		}
	}

	public static void Log(String type, String text, Exception e) {
		if (debug) {
			if (type.equals("e"))
				Log.e(TAG, text, e);
			else if (type.equals("i"))
				Log.i(TAG, text, e);
			else if (type.equals("v"))
				Log.v(TAG, text, e);
			else
				Log.d(TAG, text, e);
		}
	}

	public static void Log(String type, String text, Error e) {
		if (debug) {
			if (type.equals("e"))
				Log.e(TAG, text, e);
			else if (type.equals("i"))
				Log.i(TAG, text, e);
			else if (type.equals("v"))
				Log.v(TAG, text, e);
			else
				Log.d(TAG, text, e);
		}
	}
}
