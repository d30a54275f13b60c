/*
 * Shows the name and photo that the shared GameApp holds for the found character, then offers
 * three ways on: replay closes the screen, the two share controls run one shared listener, and
 * customising opens Personnaliser and closes this screen. The top menu shares either through the
 * Facebook activity, passing the name as GUESSED_PERSONNE, or through FunctionAkinator.shareApps
 * with the name and the custom image id. fillData must run after setContentView, since it finds
 * every view by id, and Flurry sessions open in onStart and close in onStop.
 */
package net.lanrevio.akinator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import java.lang.ref.WeakReference;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.facebook.MainFacebookActivity;

/**
* Sauvegarde de la proposition
* Loader l'image de la proposition
* 3 choix possibles: replay, partage, personnalisation
* Si partages du choix
* Si personnalisation lancement de l'activité Personnaliser
*/
public class Saved extends CapptainActivity {
	
	private GameApp AkiEnvironnement;
	
	// Lancement de l'activité Saved
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AkiEnvironnement = (GameApp) getApplicationContext();
		// Registers this screen as the current activity in GameApp; onResume does it again because
		// another screen may have taken that place while this one was hidden.
		AkiEnvironnement.setActivity(this);

        setContentView(R.layout.saved);
		
        fillData();
        
        AkiEnvironnement.SetBackground();
	}
	
	@Override
	public void onResume()
	{		
		 super.onResume();
		 AkiEnvironnement.setActivity(this);
		 AkiEnvironnement.SetBackground();
	}
	
	public void fillData(){
		// Récuperation de la photo
		TextView proposition = (TextView) findViewById(R.id.nom_proposition);
		// The name comes from GameApp, where Proposition stores the proposition when it shows it
		// without a custom name.
		proposition.setText( AkiEnvironnement.getNom_a_afficher());
		
		WeakReference<ImageView> img_perso = new WeakReference<ImageView>( (ImageView)findViewById(R.id.ImgVproposition));
		// The bitmap is read from GameApp rather than downloaded, from the same holder the
		// proposition screen reads its photo from.
		img_perso.get().setImageBitmap( AkiEnvironnement.getSrPhotoBitmap().get());
		
		final Button btnClose = (Button)findViewById(R.id.btnReplay);
		
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnClose.setTextColor(Color.parseColor("#B1B5C1"));
				AkiEnvironnement.tap();
				// Replay only closes this screen, so whatever activity lies beneath it comes back.
				Saved.this.finish();
			}
		});
		
		// Listener de 2 actions sur partage (bouton et image)
		Button btnShare = (Button)findViewById(R.id.btnShare);
		ImageButton ImgBtnShare = (ImageButton)findViewById(R.id.imgbtnShare);
		
		// One listener serves both the share button and the share image, so both act alike.
		View.OnClickListener listenerFacebook = FunctionAkinator.get_ListenerShare(Saved.this);		
		
		btnShare.setOnClickListener(listenerFacebook);		
		ImgBtnShare.setOnClickListener(listenerFacebook);
		
		final Button btnPerso = (Button)findViewById(R.id.btnPersonnaliser);		
        btnPerso.setOnClickListener(new View.OnClickListener() {
			
			@Override
			// Personnalisation
			public void onClick(View v) {
				AkiEnvironnement.tap();
				btnPerso.setTextColor(Color.parseColor("#B1B5C1"));
				
				Intent Personnalisation = new Intent(Saved.this, Personnaliser.class);
				startActivity(Personnalisation);
				// Closing here means Back from Personnaliser does not return to this screen.
				Saved.this.finish();
			}
		});
	}
	
	// MENU EN HAUT Creation-Selection
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wins, menu);
		return true;
	}
	
	// Options: partage facebook ou autre
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for any item other than the two share entries, reporting that item as not
		// handled.
		boolean retour = false;
		
		Bundle extras = new Bundle();
        extras.putInt("id",item.getItemId());
        
        String nom_perso = AkiEnvironnement.getNom_a_afficher();
		
		switch (item.getItemId()) 
		{
			case R.id.ShFacebook:
				
				Intent FacebookConnect = new Intent(this, MainFacebookActivity.class);
				FacebookConnect.putExtra("GUESSED_PERSONNE", nom_perso);
				startActivity(FacebookConnect);
				retour = true;
				break;
			case R.id.ShOther:
				FunctionAkinator.shareApps(Saved.this, getBaseContext(), nom_perso, AkiEnvironnement.getId_image_personnalise());
				retour = true;
				break;
		}	
		
		return retour;
	}
	
	/** Statistiques **/
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
	
}
