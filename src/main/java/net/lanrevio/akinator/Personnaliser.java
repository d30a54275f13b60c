/*
 * Lets the user give the current persona a custom name and a photo, picked from the gallery or
 * taken with the camera, or delete the customisation. The chosen picture is tracked only as a
 * MediaStore image id in temp_id_image, where -1 means none was chosen. onActivityResult sets that
 * id and previews the image. The save button later persists the name and id through
 * PersonnaliserContent and pushes them into the shared GameApp before opening the Saved screen.
 */
package net.lanrevio.akinator;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.apps.PersonnaliserContent;
import net.lanrevio.akinator.data.FunctionAkinator;

/*
 * This Activity enables the user to customize
 * the name and the photo of the persona
 */
public class Personnaliser extends CapptainActivity {
	
	/*
	 * Data for the setting operations
	 */
	private final int 	RETOUR_APN_OK = 0, RETOUR_GALLERY_OK = 2;
	/**
	 * Path of the previewed image, resolved from temp_id_image in onActivityResult and handed to
	 * GameApp on save; TEMP_PHOTO_FILE_TITLE is the title given to a camera capture.
	 */
	private String 		temp_path_image, TEMP_PHOTO_FILE_TITLE;
	/**
	 * MediaStore entry created before launching the camera; the camera writes into it, and it is
	 * deleted if the capture is cancelled.
	 */
	private Uri 		TEMP_PHOTO_URI;
	/**
	 * -1 means no new picture was chosen on this screen; any other value is a MediaStore image id
	 * and makes save store a new photo.
	 */
	private int 		temp_id_image = -1;
	private GameApp 	AkiEnvironnement;

//=========================================================
//==================== INITIALIZATION =====================
//=========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// fillData must run after setContentView, since it looks up the views of that layout.
		super.onCreate(savedInstanceState);
		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);
		setContentView(R.layout.personnaliser);
		fillData();
		AkiEnvironnement.SetBackground();
	}

	@Override
	public void onResume(){
		super.onResume();
		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.SetBackground();
	}

	public void fillData()
	{
		/*
		 * Displays the image of the current persona
		 */
		
		WeakReference<ImageView> img_perso = new WeakReference<ImageView>((ImageView)findViewById(R.id.ImgVproposition));
		// If GameApp has no soft-reference holder for the photo, the NullPointerException is
		// swallowed and the layout's own image stays.
		try
		{
			img_perso.get().setImageBitmap(AkiEnvironnement.getSrPhotoBitmap().get());
		}catch(NullPointerException e)
		{}
		img_perso.get().setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Open the options menu
				AkiEnvironnement.tap();
				// Opening the panel with a synthetic Menu key event shows the same options menu as
				// the hardware key.
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new  KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU));
			}
		});
		
		/*
		 * Displays the name of the current persona
		 */
		
		TextView custom_name = (TextView)findViewById(R.id.Custom_name);
		custom_name.setText(AkiEnvironnement.getProposition());
		
		/*
		 * Display the edit box (to modify the name of the persona) with the current 
		 * name of the persona
		 */
		final EditText edited_name = (EditText)findViewById(R.id.nouveau_nom_proposition);
		// The hint shows the stored custom name only when it differs from the proposition name,
		// which the TextView above already shows.
		if (!AkiEnvironnement.getNom_a_afficher().equals(AkiEnvironnement.getProposition())){
			edited_name.setHint(AkiEnvironnement.getNom_a_afficher());
		}

		/*
		 * Manage the BtnOpenMenu
		 */
		
		Button btnOpenMenu = (Button)findViewById(R.id.btnOpenMenu);
		btnOpenMenu.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Open the options menu
				AkiEnvironnement.tap();
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new  KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU));
				}
		});

		/*
		 * Manage the save button
		 */
		Button bt_sauvegarder_personnalisation = (Button)findViewById(R.id.sauvegarder_personalisation);
		bt_sauvegarder_personnalisation.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
					AkiEnvironnement.tap();
					String nouveau_nom_proposition = edited_name.getText().toString();
					FunctionAkinator.Log(nouveau_nom_proposition);
					// A name equal to the ChangeName prompt or shorter than two characters counts
					// as no entry and falls back to the current display name; for example, an
					// empty field or "A" keeps the old name.
					if (nouveau_nom_proposition.equals(getString(R.string.ChangeName)) || nouveau_nom_proposition.length()<2)
					{
						nouveau_nom_proposition=AkiEnvironnement.getNom_a_afficher();
					}
					FunctionAkinator.Log(nouveau_nom_proposition);
					// The database is written only when a new photo was chosen or the name differs
					// from the proposition; otherwise only GameApp is updated below.
					if (temp_id_image!=-1 || !nouveau_nom_proposition.equals(AkiEnvironnement.getProposition()))
					{
						/*
						 * Record the new data (photo and/or titre in the database)
						 */
						PersonnaliserContent PC = new PersonnaliserContent(getBaseContext());
						PC.sauvegarde_personnalisation(temp_id_image, nouveau_nom_proposition);
					}
					
					/* set for the continuation of the game */
					FunctionAkinator.Log(nouveau_nom_proposition);
					AkiEnvironnement.setNom_a_afficher(nouveau_nom_proposition);
					AkiEnvironnement.setNomPersonnalise(nouveau_nom_proposition);
					
					// The cached bitmap is rebuilt from the new path only when a picture was
					// chosen, so an unchanged photo is not reloaded.
					if (temp_id_image!=-1){
						AkiEnvironnement.set_path_image_personnalise(temp_path_image);
						AkiEnvironnement.setSrPhotoBitmap(new SoftReference<Bitmap>(AkiEnvironnement.getBitmapFromPath()));
					}
					Intent saved = new Intent(Personnaliser.this,	Saved.class);
					startActivity(saved);
					finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.perso, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle = new Bundle();
		bundle.putString("title", (String) item.getTitle());
		boolean retour = true;

		/*
		 * On prend une photo du gallery
		 */
		switch (item.getItemId()) {
			case R.id.menuGallery :
				// ACTION_PICK with an image MIME type lets a gallery app return the chosen image's
				// content URI under RETOUR_GALLERY_OK.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, RETOUR_GALLERY_OK);
				break;

			/*
			 * Take a picture with the camera
			 */

			case R.id.menuCamera :
				TEMP_PHOTO_FILE_TITLE  = AkiEnvironnement.getNom_donne_a_l_image_personnalisee()+".JPG";
				
				// An empty MediaStore row is inserted first so that its URI can be passed as
				// EXTRA_OUTPUT and the camera writes the full picture there. Any failure, such as
				// missing external storage, ends in the same SD card toast.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, TEMP_PHOTO_FILE_TITLE);
				values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

				try
				{
					TEMP_PHOTO_URI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_PHOTO_URI);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	
					startActivityForResult(intent, RETOUR_APN_OK);
				}catch(UnsupportedOperationException uoE){
					Toast.makeText(getBaseContext(), getString(R.string.SDcard), Toast.LENGTH_LONG).show();
				}catch(IllegalStateException iSE){
					Toast.makeText(getBaseContext(), getString(R.string.SDcard), Toast.LENGTH_LONG).show();
				}catch (Exception e){
					Toast.makeText(getBaseContext(), getString(R.string.SDcard), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.DeletePersona :
				// Deleting the customisation returns RESULT_OK to the caller and closes the
				// screen.
				PersonnaliserContent PC = new PersonnaliserContent(getBaseContext());
				PC.suppression_personnalisation();
				setResult(RESULT_OK);
				finish();
				break;
			default :
				retour = false;
		}

		// Returning false for unknown items lets the framework handle them.
		if (retour){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * A camera result decodes the captured file, adds a copy to the gallery and takes the id of
	 * the most recently added image as the new picture. A gallery result takes the id from the
	 * trailing number of the returned URI. Either way, the path for that id is resolved and shown
	 * as a preview, and errors in these steps are logged or ignored, leaving temp_id_image as it
	 * was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled results leave the preview as it was.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case RETOUR_APN_OK :
					if (resultCode == RESULT_OK) {
						try
						{
							/* 
							 * Insert the new photo in the gallery
							 */
							WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(BitmapFactory.decodeStream(getContentResolver().openInputStream(TEMP_PHOTO_URI)));
				
							MediaStore.Images.Media.insertImage(getContentResolver(), weakBitmap.get(), TEMP_PHOTO_FILE_TITLE, "Akinator");
				
							/*
							 * Get the id of the photo that is consequence of the picture taken
							 */
							final Uri from_apn = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							final String[] select_apn = { MediaStore.Images.Media._ID,  MediaStore.Images.Media.DATE_TAKEN };
							final String order_apn = MediaStore.Images.Media.DATE_ADDED+" DESC";
							// Sorting by DATE_ADDED descending puts the image just inserted by
							// insertImage first, so the first row's _ID is taken as the capture's
							// id.
							final Cursor mCursor_apn = managedQuery(from_apn, select_apn, null, null, order_apn);
							mCursor_apn.moveToFirst();
							final int idCol_apn = mCursor_apn.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
							temp_id_image = mCursor_apn.getInt(idCol_apn);
						}catch (NullPointerException nullE){
							FunctionAkinator.Log("e", "pb recup photo Null Pointer Exception", nullE);
						}catch (OutOfMemoryError oomE){
							FunctionAkinator.Log("e", "pb recup photo Out Of Memory",oomE);
						}catch (Exception e){
						}
					}
					else if (resultCode == RESULT_CANCELED){
						Toast.makeText(this, "Picture was not taken",Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(this, "Picture was not taken",Toast.LENGTH_SHORT).show();
					}
					break;
				case RETOUR_GALLERY_OK :
					final Uri imgUri = intent.getData();
					final String selectedImgPath = intent.getDataString();
					if (selectedImgPath != null){
						try{
						 // parseId reads the last path segment of the content URI as a number; if
						 // that fails, the previous id is kept.
						 temp_id_image=(int)ContentUris.parseId(imgUri);
						}catch(Exception e){
							
						}catch (OutOfMemoryError oomE)
						{
							
						}
					}
					break;
			}
			WeakReference<ImageView> img_perso = new WeakReference<ImageView>((ImageView)findViewById(R.id.ImgVproposition));
			
			/*
			 * Display the "apercu"
			 */
			
			temp_path_image=FunctionAkinator.get_path_image_from_id(this, temp_id_image);
			FunctionAkinator.display_apercu_photo_perso(this,img_perso.get(),temp_path_image);
		}
		// A cancelled capture leaves no empty entry in the gallery.
		else if (requestCode == RETOUR_APN_OK && TEMP_PHOTO_URI != null)
			getContentResolver().delete(TEMP_PHOTO_URI, null, null);
	}
	
    /**
     * Under memory pressure the screen closes itself, dropping any unsaved name or picture.
     */
    @Override
    public void onLowMemory() {
              super.onLowMemory();
              FunctionAkinator.Log("e", "onLowMemory Perso");
              finish();
    }
	
	/**
	 * The Flurry session opened here is closed in onStop.
	 */
	@Override
	public  void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	

};
