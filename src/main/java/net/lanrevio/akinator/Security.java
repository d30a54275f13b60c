package net.lanrevio.akinator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.GetDataFromTheWeb;

/**
* Saisie du captcha de sécurité avant de reprendre le jeu.
*/
public class Security extends CapptainActivity {
	
	private GameApp AkiEnvironnement;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);
	
        setContentView(R.layout.security);
        
        // Récuperation de l'image
        final String security = getIntent().getExtras().getString("SECURITY");
        final String SERVER_IMAGE=AkiEnvironnement.getServeurImage();
        
    	final ImageView img_secu = (ImageView)findViewById(R.id.captcha_img);   // Placement de la capture à l'image
        
        // The captcha image is loaded at 300x300 from the image server on a worker thread, and shown
        // on the UI thread when it arrives.
        new Thread(new Runnable() {
        	public void run() {
        		final Bitmap captcha = GetDataFromTheWeb.GetImageFromTheWeb(security, getBaseContext(), 300, 300, SERVER_IMAGE);
        		runOnUiThread(new Runnable() {
        			public void run() {
        				img_secu.setImageBitmap(captcha); // Sécurité pour L'image
        			}
        		});
        	}
        }).start();
        
        // Listener de l'information saisie
        Button btn_ok = (Button)findViewById(R.id.captcha_btn_ok);
        
        btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AkiEnvironnement.tap();
				// Passage en param du champ de saisie
				Intent game = new Intent(Security.this, Game.class);
				
				EditText input = (EditText)findViewById(R.id.captcha_txt);
				// The typed text goes into the application rather than into the Game intent, so
				// Game must read it from there.
				AkiEnvironnement.setCaptcha(input.getText().toString());
				
				// Finishing before starting Game keeps this screen out of the back stack.
				Security.this.finish();
				startActivity(game);
			}
		});
        
        AkiEnvironnement.SetBackground();
	}
	
	@Override
	public void onResume()
	{		
		 super.onResume();
		 AkiEnvironnement.setActivity(this);
		 AkiEnvironnement.SetBackground();
	}
	
	// Statistiques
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
