package net.lanrevio.akinator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import java.util.Timer;
import java.util.TimerTask;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.apps.WinsWS;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.GetDataFromTheWeb;
import net.lanrevio.akinator.facebook.MainFacebookActivity;

/**
 * Page de victoire ainsi que de récupération d'informations sur la personnalité via internet
 */
public class Wins extends CapptainActivity {
	private ProgressDialog m_ProgressDialog = null; 
    private GameApp AkiEnvironnement;
    private Runnable getContents;
    
    /** 
     * 1 - on vérifie la mémoire <P>
     * 2 - on définit le background 
     *
     */
    @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          
          AkiEnvironnement=(GameApp) getApplicationContext();
          AkiEnvironnement.setActivity(this);
          setContentView(R.layout.win);
          
          final Button btnDetails=(Button) findViewById(R.id.btn_details);
          final Button btnPlayAgain=(Button) findViewById(R.id.btn_playagain);
          
          // Each button is at least half the screen width, for example 240 px on a 480 px screen.
          final int width_screen=AkiEnvironnement.getWidth_screen();
          btnDetails.setMinimumWidth(width_screen/2);
          btnPlayAgain.setMinimumWidth(width_screen/2);  
          
          AkiEnvironnement.ImageViewAkinator(AkiEnvironnement.set_aki_face_id(18), 
  				AkiEnvironnement.get_background_id());
          
          // Details are loaded and the vibration runs only on first creation; onResume still fills
          // the page after recreation.
          if (savedInstanceState==null){
              // The dialog is created before the thread starts, so the finally block in the worker
              // always finds it set.
              m_ProgressDialog = ProgressDialog.show(Wins.this,    
            				  getString(R.string.PleaseWait), getString(R.string.LoadKey), false);			             
              getContents = new Runnable(){
                  public void run() {
                      try {
                      	String url= AkiEnvironnement.getRescueServeurURL()+AkiEnvironnement.getDetails();
                      	GetDataFromTheWeb.getContentFrom(url);
                      	WinsWS ws=new WinsWS(getBaseContext());
                      	ws.get_data();
                      }catch (NullPointerException e){
                          ;
          			}finally {
          				runOnUiThread(returnRes);
          			    try {
          			        m_ProgressDialog.dismiss();
          			    } catch (Exception e) {
          			        ;
          			    }
          			}
                  }
              };
              
              Thread thread =  new Thread(null, getContents, "Load...");
              thread.start();
              
              // The vibration runs on a Timer thread 200 ms later because win() sleeps for about
              // 1.5 s, which would otherwise block the UI.
              final Timer timer = new Timer();
  			  final TimerTask task = new TimerTask() {
  				  public void run() {
  					  win();
  					  // The timer's thread ends with its only task.
  					  timer.cancel();
  				  }};
  				  timer.schedule(task, 200);
          }
         
          GameApp.printUsedMemory();
          AkiEnvironnement.SetBackground();
      }
      
      /** 
       * Remplit la page par les données recues du WebService
       */
      private Runnable returnRes = new Runnable() {
          public void run() {
                fillData(); 
          }
    	};
      
    /**
     * fillData is called from returnRes and from onResume, so the listeners are set again each
     * time and replace the previous ones.
     */
    private void fillData() {
		TextView txt_parchemin=(TextView) findViewById(R.id.question);
        txt_parchemin.setText(getString(R.string.YoupiKey )+" "+getString(R.string.alreadyPlayed,AkiEnvironnement.getTime())+" "+
        		AkiEnvironnement.getDate());
	  
        // Affichage de tout les details
        final Button btndetails=(Button) findViewById(R.id.btn_details);
        btndetails.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// Grey text marks the tapped button; onResume resets the details button to the
        		// darker colour.
        		btndetails.setTextColor(Color.parseColor("#B1B5C1"));
        		AkiEnvironnement.tap();
        		final Intent showdetail = new Intent(Wins.this, Details.class);
        		startActivity(showdetail);
        		
        }});
        
        // Recommencer nouvelle partie
        final Button btnPlayAgain=(Button) findViewById(R.id.btn_playagain);
        btnPlayAgain.setOnClickListener(new View.OnClickListener(){
           	public void onClick(View v) {
           		btnPlayAgain.setTextColor(Color.parseColor("#B1B5C1"));
           		AkiEnvironnement.tap();
           		final Intent JEUX = new Intent(Wins.this, Game.class);
           		// The page is closed and resources are freed before the new game starts.
           		finish();
          		AkiEnvironnement.freeRessource();
           		startActivity(JEUX);	
        }});
        
        // Bouton partager
        final Button btnShare=(Button) findViewById(R.id.btnShare);
        final ImageButton ImgBtnShare=(ImageButton) findViewById(R.id.ImgBtnFacebook);
        
        // Bouton facebook
        final View.OnClickListener listenerFacebook=FunctionAkinator.get_ListenerShare(this);

     	btnShare.setOnClickListener(listenerFacebook);
     	ImgBtnShare.setOnClickListener(listenerFacebook);
     	
     	// Bouton personnalisation
     	final Button btnPerso=(Button) findViewById(R.id.btnPersonnaliser);
        final ImageButton imgBtnPerso=(ImageButton) findViewById(R.id.ImgBtnPerso);
        
        // On affiche la possibilité de personnaliser si l'option personnaliser est affiché dans les options
        
        if (!AkiEnvironnement.arePropositionShowed() ){
        	btnPerso.setVisibility(View.INVISIBLE);
        	imgBtnPerso.setVisibility(View.INVISIBLE);
        }else{
        	
           	View.OnClickListener listenerPerso = new View.OnClickListener() {
        		public void onClick(View v) {
        			AkiEnvironnement.tap();
       	    		final Intent Personnalisation = new Intent(Wins.this, Personnaliser.class);
       	    		startActivity(Personnalisation);	
        		}};
        		
        	btnPerso.setOnClickListener(listenerPerso);
        	imgBtnPerso.setOnClickListener(listenerPerso);
        }
    }
    
	/**
	 * Runs on the Timer thread. vibrate returns at once, so each 500 ms sleep covers a 200 ms buzz
	 * plus about 300 ms of silence, and the final 800 ms buzz follows.
	 */
	public void win(){
		if (AkiEnvironnement.isVibratationAvailable()){
			final Vibrator Levibreur = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);   			  
			Levibreur.vibrate(200);

			try{
				Thread.sleep(500);    				
			   	Levibreur.vibrate(200);
			   	Thread.sleep(500);
			   	Levibreur.vibrate(200);
			   	Thread.sleep(500);
			   	Levibreur.vibrate(800);
			} catch (InterruptedException e) {
				FunctionAkinator.Log("e", "vibre", e);
			}
		}
	}
	
   @Override
   /** 
    * Loader le menu facebook
    */
   public boolean onCreateOptionsMenu(Menu menu) {
         super.onCreateOptionsMenu(menu);
         final MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.wins, menu);
         return true;
   }
   
   @Override
   /** 
    * Intéractions du menu Facbeook
    */
	   public boolean onOptionsItemSelected(MenuItem item) {
		    final Bundle extras = new Bundle();
		    extras.putString("title", (String)item.getTitle());
		    boolean actionTaken = false;
		    
		    switch(item.getItemId()) 
		    {	
		    	case R.id.ShFacebook:
		    		// Facebook connect
					final Intent FacebookConnect = new Intent(Wins.this, MainFacebookActivity.class);
					FacebookConnect.putExtra("GUESSED_PERSONNE", 
							AkiEnvironnement.getNom_a_afficher());	
					startActivity(FacebookConnect);
		    		actionTaken = true;
		    		break;
		    	case R.id.ShOther:
		    		// Autres applications
	   				FunctionAkinator.shareApps(this,  getBaseContext(),
	   						AkiEnvironnement.getNom_a_afficher(),
	   						AkiEnvironnement.getId_image_personnalise());
	   				actionTaken = true;
				  	break;
		    	default:
		    		break;
		    }
		    // True is returned only for the two share items; any other item is left unhandled.
		    return actionTaken;
	}
 
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	/** 
	 * Remet à jour la page et son background quand la page devient active 
	 */
	public void onResume(){
		super.onResume();
		FunctionAkinator.Log("OnResume");
		AkiEnvironnement.setActivity(this);
		// Refilling here sets the text and listeners even when onCreate skipped loading after
		// recreation.
		fillData();
		final Button btndetails=(Button) findViewById(R.id.btn_details);
		btndetails.setTextColor(Color.parseColor("#3B372C"));
		AkiEnvironnement.SetBackground();
	}
	
	


	/** 
	 * Touche retour : on libère les ressources et on ferme la page
	 * 
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){

		// Back frees the resources and closes. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			 AkiEnvironnement.freeRessource();
			 finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/** 
	 * Ferme la page en cas de mémoire insuffisante <P>
	 * 
	 * 
	 */
	@Override
	public void onLowMemory (){
		super.onLowMemory();
		FunctionAkinator.Log("e", "onLowMemory Win");
		// The page closes when the system reports low memory.
		finish();
	}
	
	/** 
	 * Notre classe parent hérite de la classe Activity et une des méthodes de cette dernière est onStart().
	 * Cette méthode est appelée juste après onCreate() et à chaque fois que l'on rend l'activité visible :
	 * Lorsqu'on revient après une pause ou via le bouton retour. <P>
	 * 1 - cela enregistre l'activité en cours et le clé de notre application  auprès de la session flurry
	 * 
	 */
	@Override
	public void  onStart(){
		super.onStart();
		// This session is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());
	}
	
	/** 
	 * 
	 * onStop() est appelé lorsque l'activité n'est plus visible.<P>
	 * 1 - cela Met fin à la session flurry <P>
	 * 
	 */
	@Override
	public void  onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this); 
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// A dialog still loading belongs to this window, which goes away now.
		if (m_ProgressDialog != null) m_ProgressDialog.dismiss();
	}
		
}
