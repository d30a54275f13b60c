/*
 * Home screen of the game. onCreate binds this activity to the shared GameApp application object
 * and loads the user data. It wires the Play button only when a network connection is found;
 * otherwise it shows a message in the rules text. onResume rebinds the activity, shows the played
 * and won counts, and calls freeRessource when a signature or game number is still set. Game can
 * be opened from the button or the options menu, which can also open Options or finish the screen.
 * Back exits the process, and Flurry sessions follow onStart and onStop.
 */
package net.lanrevio.akinator;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.GetDataFromTheWeb;

public class Akinator extends CapptainActivity
{
	private Button btnPlay;
    private GameApp AkiEnvironnement;
  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		// The application context is cast to GameApp, so the manifest's application class must be
		// GameApp or this throws ClassCastException; each screen here reads and writes that same
		// instance.
		AkiEnvironnement 	= (GameApp)getApplicationContext();
        AkiEnvironnement.setActivity(this);
        // User data is loaded here, before onResume (which always follows onCreate) reads the
        // played and won counts from it.
        AkiEnvironnement.initUserData();

		setContentView(R.layout.akinator);

        btnPlay = (Button)findViewById(R.id.btPlay);

        // Without a connection fillData is skipped, so the Play button gets no listener and
        // tapping it does nothing; the menu's Play item still opens Game.
        if(!GetDataFromTheWeb.getStateInternetConnection(getBaseContext()))
        {
            // Show message
            TextView error = (TextView)findViewById(R.id.Rules);
            error.setText(getString(R.string.CheckconKey));
        }
        else
            fillData();

        AkiEnvironnement.check_memory();
        GameApp.printUsedMemory();

        AkiEnvironnement.SetBackground();
    }


    private void fillData()
    {
        btnPlay.setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View v) 
            {
                // The text is enlarged on tap and set back to 16 in onResume when the user returns
                // to this screen.
                btnPlay.setTextSize(20);
                AkiEnvironnement.tap();
                // Create a new intent and call GAME
                Intent i = new Intent(Akinator.this, Game.class);
                startActivity(i);
            }
        });
    }

    
    @Override
    protected void onResume()
    {
        // setActivity is repeated on resume because another screen may have registered itself with
        // GameApp while this one was hidden.
        AkiEnvironnement.setActivity(this);
        btnPlay.setTextSize(16);
        TextView stat = (TextView)findViewById(R.id.stats);

        String txt = "";
        // Both counts must exceed 1, so 3 played with 1 won leaves the text empty; the format
        // string receives the played count first, then the won count.
        if(AkiEnvironnement.getNbGamePlayed() > 1 && AkiEnvironnement.getNbGameWon() > 1)
        {
            txt = String.format(getString(R.string.GamePlayedAndWin), AkiEnvironnement.getNbGamePlayed(), AkiEnvironnement.getNbGameWon());
        }

        try
        {
            // A NullPointerException from either getter, or from freeRessource, is swallowed; if
            // the signature is null, freeRessource is skipped.
            if(!AkiEnvironnement.getSignature().equals("") || !AkiEnvironnement.getNumGame().equals(""))
                AkiEnvironnement.freeRessource();
        }
        catch (java.lang.NullPointerException e)
        {
            ;
        }
                                    
        stat.setText(txt);
        super.onResume();
        AkiEnvironnement.SetBackground();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        GameApp.printUsedMemory();
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i;
        boolean result = true;
        Bundle extras = new Bundle();
        extras.putString("title", (String)item.getTitle());

        switch (item.getItemId())
        {
            case R.id.menuOptions:            	
                // option
                i = new Intent(this, Options.class);
                startActivity(i);
                break;
            case R.id.menuPlay :
                i = new Intent(this, Game.class);
                startActivity(i); 
                break;
            // This only finishes this activity, unlike Back, which ends the whole process.
            case R.id.menuKill :
            	finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        FunctionAkinator.Log("e","onLowMemory Akinator");
    }
   

    /**
     * Keys other than Back and Menu go to the default handling.
     * Back ends the whole process instead of finishing the activity.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
        // Back key terminates the process
        if(keyCode == KeyEvent.KEYCODE_BACK)
            System.exit(1);
        else
            // if user choice MENU
            if(keyCode == KeyEvent.KEYCODE_MENU)
                getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); 
    
    	// Back and Menu are reported as handled so the default handling does not run as well; only
    	// other keys reach super, and its result is returned.
    	return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event); 
    }


    @Override
    public void onStart() 
    {
        // Each start opens a Flurry session keyed with GameApp's licence, and onStop closes it, so
        // starts and stops must stay paired.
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

}
