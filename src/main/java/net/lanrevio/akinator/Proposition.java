package net.lanrevio.akinator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.apps.PropositionWS;
import net.lanrevio.akinator.data.FunctionAkinator;

/**
* Affichage de la proposition choisi
* 2 actions déclenchées: validée ou invalidée
* Si validé envois su résultat à l'activité Wins
* Si invalidé lancement de l'activité Continues pour répondre à des questions qi permettent d'affiner le choix
*/
public class Proposition extends CapptainActivity {
	
	private GameApp AkiEnvironnement;
	private ProgressDialog m_ProgressDialog;
	private RelativeLayout root;
	
	private Runnable viewOrders;								// Permet d'executer un thread
	/**
	 * Runs on the UI thread once the photo request ends. It shows the photo and name, then
	 * re-enables the buttons before closing the dialog, so an exception from dismiss cannot leave
	 * the buttons locked.
	 */
	private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
		fillData();
		unlock();
		try{ m_ProgressDialog.dismiss();}catch(Exception e){}
        }
    };
	
	// Lancement de l'activité proposition
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);
        setContentView(R.layout.proposition);
        
        // Lancement du ws pour récuperer la photo, aussi après une recréation (rotation)
        // The buttons stay unclickable until returnRes unlocks them, so no answer can be given
        // before the proposition is on screen.
        lock();
        viewOrders = new Runnable(){
        	public void run() {
				PropositionWS WS = new PropositionWS(getBaseContext());
				WS.get_data(Proposition.this);
				// The request runs off the UI thread, and fin_thread posts the display step
				// back to it.
				fin_thread();
        	}
        };
        Thread thread =  new Thread(null, viewOrders, "Load...");
        thread.start();
        // The last argument makes the dialog non-cancelable, so only returnRes closes it.
        m_ProgressDialog = ProgressDialog.show(Proposition.this,getString(R.string.PleaseWait), getString(R.string.LoadKey), false);	
        
        
        Button btnYes = (Button)findViewById(R.id.btn_prop_yes);
		Button btnNo = (Button)findViewById(R.id.btn_prop_no);
        
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			// Réponse POSITIVE
			// Envois le résultat à l'activité Win
			public void onClick(View v) {
				AkiEnvironnement.tap();
				// Comptabilisation du nombre de jeux gagnés et joués
				AkiEnvironnement.setNbGamePlayed(""+(AkiEnvironnement.getNbGamePlayed()+1));
				AkiEnvironnement.setNbGlobalGame(""+(AkiEnvironnement.getNbGlobalGame()+1));
				AkiEnvironnement.setNbGameWon(""+(AkiEnvironnement.getNbGameWon()+1));
				btnYes.setTextColor(Color.parseColor("#B1B5C1"));
				
				try
				{
					// Si japonais ou russe
					if(java.util.Locale.getDefault().getLanguage().equals("ru") || java.util.Locale.getDefault().getLanguage().equals("ja"))
					{
						AkiEnvironnement.setDetails(AkiEnvironnement.getDetails()+URLEncoder.encode("]", "UTF-8")
								+"&prop="+ AkiEnvironnement.getProposition()
								+"&desc="+ AkiEnvironnement.getDescription()
								+"&id="+ AkiEnvironnement.getPropositionImageId());

					}				
					// Autres langues
					else
					{
						AkiEnvironnement.setDetails(AkiEnvironnement.getDetails()+"]"
							+"&prop="+ URLEncoder.encode(AkiEnvironnement.getProposition())
							+"&desc="+ URLEncoder.encode(AkiEnvironnement.getDescription(),"UTF-8")
							+"&id="+ AkiEnvironnement.getPropositionImageId());
					}
			
				}catch(UnsupportedEncodingException e){e.printStackTrace();}
					
				Intent akiwin = new Intent(Proposition.this, Wins.class);
				startActivity(akiwin);
				// Finishing means Back from Wins does not return to this screen.
				Proposition.this.finish();		
				
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			// Réponse NEGATIVE
			public void onClick(View v) {
				btnNo.setTextColor(Color.parseColor("#B1B5C1"));
				AkiEnvironnement.tap();
				
				// L'utilisateur a depassé les 70 questions c'est qu'akinator n'a pas trouvé
				if (AkiEnvironnement.getNumQuestion()>70)
				{
					// Affichage d'une liste de proposition pour valider un nom personnalisé
					AkiEnvironnement.setNbGamePlayed(""+(AkiEnvironnement.getNbGamePlayed()+1));
					AkiEnvironnement.setNbGlobalGame(""+(AkiEnvironnement.getNbGlobalGame()+1));
					Intent showlist = new Intent (Proposition.this, ShowListProposition.class);
					startActivity(showlist);
				} else
				{
					// Continuation du jeux
					Intent continues = new Intent(Proposition.this, Continues.class);
					// REORDER_TO_FRONT brings an existing Continues instance forward instead of
					// stacking a new one.
					continues.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(continues);
				}
				try {
					Proposition.this.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				Proposition.this.finish();			
				
			}
		});
		
		GameApp.printUsedMemory();
		AkiEnvironnement.SetBackground();
		
	}
	
	@Override
	public void onResume()
	{		
		 super.onResume();
		 AkiEnvironnement.setActivity(this);
		 AkiEnvironnement.SetBackground();
	}
	
	// Gestion appel d'un thread
	public void fin_thread() {
        runOnUiThread(returnRes);
	}
	
	// Affichage image personne
	private void fillData(){
		
		WeakReference<ImageView> img_perso = new WeakReference<ImageView>( (ImageView)findViewById(R.id.ImgVproposition));
		
		try
		{
			// Récuperation de l'image en mémoire
			
			Bitmap bmp = AkiEnvironnement.getSrPhotoBitmap().get();
			int width_image = bmp.getWidth();
			int height_image = bmp.getHeight();
			
			Log.d("imgSize", "largeur: "+String.valueOf(width_image)+" hauteur: "+String.valueOf(height_image));
			
			img_perso.get().setImageBitmap(ImageUtilities.scaleAndFrame(bmp, 300, 300)); //redimensionnement propre
			
			// These 200x200 scales only feed the log; the displayed image uses 300x300.
			width_image = ImageUtilities.scaleAndFrame(bmp, 200, 200).getWidth();
			height_image = ImageUtilities.scaleAndFrame(bmp, 200, 200).getHeight();
			
			Log.d("imgSize", "largeur_resize: "+String.valueOf(width_image)+" hauteur_resize: "+String.valueOf(height_image));
		
		}catch(Exception e)
		{
			try 
			{
				img_perso.get().setImageResource(R.drawable.lamp);
			}catch(Exception e1){}
		}
		
		// Récuperation de la proposition d'Akinator
		TextView tvProp = (TextView) findViewById(R.id.tv_prop_thinkof);
		
		try
		{
			// The custom name replaces the proposition only when propositions were already shown
			// and the name is non-null and non-empty.
			if(AkiEnvironnement.arePropositionShowed() && AkiEnvironnement.getNomPersonnalise() != null && !AkiEnvironnement.getNomPersonnalise().equals(""))
			{
					tvProp.setText( AkiEnvironnement.getNomPersonnalise());	
			}
			else
			{
				String txt = AkiEnvironnement.getProposition();
				
				if( !AkiEnvironnement.getDescription().equals("") )
					txt = txt+"("+AkiEnvironnement.getDescription()+")";
				
				tvProp.setText( txt );
				
				// The name kept for later screens is the bare proposition, without the
				// description.
				AkiEnvironnement.setNom_a_afficher(AkiEnvironnement.getProposition());
			}
		} catch(Exception e){}
	}
	
	// Rendre les boutons non cliquables
	private void lock(){
		Button btnYes = (Button)findViewById(R.id.btn_prop_yes);
		Button btnNo = (Button)findViewById(R.id.btn_prop_no);	
		btnYes.setClickable(false);
		btnNo.setClickable(false);
	}
	
	// Rendre les boutons oui et non cliquables
	private void unlock()
	{
		Button btnYes = (Button)findViewById(R.id.btn_prop_yes);
		Button btnNo = (Button)findViewById(R.id.btn_prop_no);
		
		if (btnYes != null && btnNo != null )
		{
			btnYes.setClickable(true);
			btnNo.setClickable(true);
		
			TextView policy = (TextView)findViewById(R.id.Policy);
		
			policy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Encodage de l'URL de l'image
					String urlimg = URLEncoder.encode(AkiEnvironnement.getUrl_image());
			        		        	
					Bundle extras = new Bundle();
			        extras.putString("url img",urlimg);
			        getCapptainAgent().sendSessionEvent("Proposition Policy Button",extras);
			        
					Intent webpage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.genie-app.example/privacy.php?img="+urlimg));
					startActivity(webpage);
				}
			});
		}
	}
	
	// Touche retour: libérer les ressources et fermer
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
       	// Back frees the shared resources and closes. Other keys go to the default handling.
       	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		AkiEnvironnement.freeRessource();
    		try {finalize();} catch (Throwable e) {e.printStackTrace();}
			finish();
    	}
       	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		FunctionAkinator.Log("e", "onLowMemory Proposition");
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still loading belongs to this window, which goes away now.
		if (m_ProgressDialog != null) m_ProgressDialog.dismiss();
		// The views are released only here, so that the screen comes back whole after Home.
		// root is fetched here because unbindDrawables reads it before the views are detached.
		root = (RelativeLayout)findViewById(R.id.rootLayout);
	    unbindDrawables();

	    root.removeAllViews();
	    System.gc();
	}
	
	// Libérer les images -> libere l'activité plus rapidement
	private void unbindDrawables()
	{
		// The root layout must have a background, otherwise setCallback is called on null.
		Drawable d = root.getBackground();

		d.setCallback( null );
		
		LinearLayout conteneur = (LinearLayout)findViewById(R.id.Conteneur);
		
		if(conteneur != null)
		{
			conteneur.getBackground().setCallback( null );
		}
		
		TextView bulleTextView = (TextView)findViewById(R.id.bulleTextView);
		
		if(bulleTextView != null)
		{
			bulleTextView.getBackground().setCallback( null );
		}
		
	}
	
}
