/*
 * Final screen of a game, showing a closing text with Play Again and, when available, Details. The
 * CHOIX extra selects the text. A non-empty id other than "-1" is fetched by EndWS on a background
 * thread behind a progress dialog. "-1" uses a fixed congratulation string, and an empty or
 * missing value uses another string and disables Details. fillData puts _txt on screen and wires
 * the buttons once the text is known. The text and the details flag are saved and restored across
 * recreation, and Back and Play Again both call freeRessource.
 */
package net.lanrevio.akinator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import net.lanrevio.akinator.apps.EndWS;
import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.FunctionAkinator;

public class End extends CapptainActivity
{
	/**
	 * Text shown in the question view; it is set by the background fetch or from resources, read
	 * by fillData, and saved under "TXT".
	 */
	private String _txt;
    /**
     * True when the Details button should work. As a Boolean it stays null until onCreate's branch
     * or onRestoreInstanceState sets it, and fillData unboxes it.
     */
    private Boolean details;
	private GameApp AkiEnvironnement;
    private ProgressDialog m_ProgressDialog = null;
    private Runnable getContents;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        AkiEnvironnement 	= (GameApp)getApplicationContext();
        AkiEnvironnement.setActivity(this);
        
        setContentView(R.layout.end);
        
        // Only a NullPointerException is caught here, unlike Continues, which catches an
        // OutOfMemoryError around the same call.
        try
        {
            // Add the selected Akinator's FACE for the picture
            AkiEnvironnement.ImageViewAkinator(AkiEnvironnement.set_aki_face_id(15), AkiEnvironnement.get_background_id());
        }
        catch (NullPointerException e){}
        
        // After a recreation the saved text is restored, unless the first fetch had not ended yet.
        if (savedInstanceState == null || savedInstanceState.getString("TXT") == null)
        {
            // getExtras() must not be null, so End has to be started with an extras bundle or this
            // line throws.
            final String _choix = getIntent().getExtras().getString("CHOIX");
            details = true;

            // For example, CHOIX "42" starts the fetch with Details active, "-1" shows
            // CongratHardKey with Details active, and "" or null shows CongratNewKey with Details
            // disabled.
            if (_choix != null && !"".equals(_choix))
            {
                if(!"-1".equals(_choix))
                {
                    getContents = new Runnable()
                    {
                        public void run()
                        {
                            getContent(_choix);
                        }
                    };

                    Thread thread =  new Thread(null, getContents, "Load...");
                    thread.start();

                    // The dialog is shown after the thread starts; returnRes is queued through
                    // runOnUiThread, so it runs only after onCreate returns and this field is set.
                    m_ProgressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.LoadKey), false);
                }
                else
                {
                    _txt = getString(R.string.CongratHardKey);
                    fillData();
                }
            }
            else
            {
                _txt = getString(R.string.CongratNewKey);
                details = false;
                fillData();
            }
        }

        AkiEnvironnement.SetBackground();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        AkiEnvironnement.setActivity(this);
        
        AkiEnvironnement.SetBackground();
    }

    
    private void getContent(String id_choix)
    {
        try
        {
            EndWS WS = new EndWS(getBaseContext());
            // If the call throws, _txt keeps its old value, null on a first load, and fillData
            // still runs through returnRes, so the view shows no text.
            _txt = WS.getContent(id_choix);
        }
        catch(Exception e)
        {
            FunctionAkinator.Log("e", "BACKGROUND_PROC", e);
        }
        
        runOnUiThread(returnRes);
    }

    private Runnable returnRes = new Runnable()
    {
        public void run()
        {
            fillData();
            try{m_ProgressDialog.dismiss();}catch(Exception e){};
        }
    };

    
    /**
     * Sets the text and wires the buttons. It can run more than once, since onRestoreInstanceState
     * calls it again, and each setOnClickListener replaces any earlier listener.
     */
    private void fillData()
    {
        final TextView txt_parchemin = (TextView)findViewById(R.id.question);
        txt_parchemin.setText(_txt);
        
    	final Button btnPlayAgain = (Button)findViewById(R.id.btn_playagain);     
    	final Button btnDetails = (Button)findViewById(R.id.btn_details);

        // Details button is greyed out and disabled when no details are available
        if(details && btnDetails != null)
        {
            btnDetails.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    AkiEnvironnement.tap(); 
                	Intent showdetail = new Intent(End.this, Details.class);
                    startActivity(showdetail);
                    finish();
                }
            });
        }
        else
        {
            btnDetails.setTextColor(Color.parseColor("#a0a0a0"));
            btnDetails.setClickable(false);
            // With Details disabled, Play Again is widened to 220 pixels.
            btnPlayAgain.setWidth(220);
        }
    	         
        if(btnPlayAgain != null)
        {
            // NouvellePartie
            btnPlayAgain.setOnClickListener(new View.OnClickListener()
            { 
                public void onClick(View v)
                {               
                    AkiEnvironnement.tap(); 
                    // Resources are released before the new Game activity starts and this screen
                    // finishes.
                    AkiEnvironnement.freeRessource();
                    Intent newgame = new Intent(End.this, Game.class);
                    startActivity(newgame);
                    finish();
                }
            });    
        }    
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The text and the details state are saved. onCreate skips loading when a text was saved, so
        // onRestoreInstanceState refills the screen from these values.
        outState.putString("TXT", _txt);
        outState.putBoolean("DETAILS", details);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The two-argument getString keeps the current _txt when no "TXT" was saved, as when the
        // screen is recreated before the fetch ends and onCreate restarts it.
        _txt = savedInstanceState.getString("TXT", _txt);
        // getBoolean returns false when "DETAILS" is absent, which leaves Details disabled.
        details = savedInstanceState.getBoolean("DETAILS");
        try
        {
            // Any exception while refilling is ignored, so the restore itself does not fail.
            fillData();
        }
        catch (Exception e)
        {
        }
    }


    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
        // Back frees the resources before finishing. Other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            AkiEnvironnement.freeRessource();
            finish();
        }
    
    	// Back is reported as handled after finishing; every other key returns the default
    	// handling's result.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event); 
    }
    

    @Override
    public void onStart()
    {
        super.onStart();
        // Flurry
        FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Flurry
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A dialog still loading belongs to this window, which goes away now.
        if (m_ProgressDialog != null) m_ProgressDialog.dismiss();
    }
}
