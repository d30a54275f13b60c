/*
 * Asks whether to keep playing after a guess. onCreate clears the custom image path and photo
 * bitmap on GameApp, shows the Akinator face, and wires two buttons. Yes starts Game and closes
 * this screen. No adds one to both the user's and the global game counters and opens
 * ShowListProposition instead. Back calls freeRessource before closing, and onDestroy detaches
 * drawable callbacks and empties the root layout so the views can be collected.
 */
package net.lanrevio.akinator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.FunctionAkinator;

public class Continues extends CapptainActivity
{
    private RelativeLayout root;
    private GameApp AkiEnvironnement;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        AkiEnvironnement 	= (GameApp)getApplicationContext();
        AkiEnvironnement.setActivity(this);
        // Both values are reset before ImageViewAkinator below runs against the same GameApp
        // state.
        AkiEnvironnement.set_path_image_personnalise("");
        AkiEnvironnement.setSrPhotoBitmap(null);

        setContentView(R.layout.continues);

        final Button btnYes = (Button)findViewById(R.id.Continue_btn_Yes);
        final Button btnNo = (Button)findViewById(R.id.ContinuebtnNo);

        // An OutOfMemoryError from drawing the face is swallowed, so the screen still opens, only
        // without that picture.
        try
        {
            // Add the selected Akinator's FACE for the picture
            AkiEnvironnement.ImageViewAkinator(AkiEnvironnement.set_aki_face_id(16), AkiEnvironnement.get_background_id());
        }
        catch (OutOfMemoryError e){};


        btnYes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {             
                // Add a TAP event
                AkiEnvironnement.tap();
                // Change the color of the text
                btnYes.setTextColor(Color.parseColor("#B1B5C1"));

                // Create a new intent and call GAME
            	Intent game = new Intent(Continues.this, Game.class);
                startActivity(game);
                // Finishing removes this question from the back stack, so Back from Game does not
                // come back here.
                finish();

                GameApp.printUsedMemory();
            }
        });

        // NO
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Add a TAP event
                AkiEnvironnement.tap();
                // Change the color of the text
                btnNo.setTextColor(Color.parseColor("#B1B5C1"));
                // Increase the number of game played
                AkiEnvironnement.setNbGamePlayed(""+(AkiEnvironnement.getNbGamePlayed()+1));
                // The counters come back as numbers but are stored from text, so each is raised by
                // one and passed as its decimal string; for example, 4 played becomes "5".
                AkiEnvironnement.setNbGlobalGame(""+(AkiEnvironnement.getNbGlobalGame()+1));

                // Create a new intent and call the proposition list
            	Intent showlist = new Intent(Continues.this, ShowListProposition.class);
                startActivity(showlist);
                finish();

                GameApp.printUsedMemory();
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

       
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
        // Back frees the game resources and closes the screen. Every other key is logged and left to
        // the default handling (volume, menu).
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // freeRessource runs before finish, as End's Back handling also does, so the GameApp
            // resources are released while this screen closes.
            AkiEnvironnement.freeRessource();
            try
            {
                finalize();
            }
            catch (Throwable e)
            {
                // Any Throwable from the call is only printed, and finish still runs after it.
                e.printStackTrace();
            }
            finish();
        }
        else
            FunctionAkinator.Log("touche value : "+keyCode);    

        // Only Back is reported as handled; other keys, after being logged, return whatever the
        // default handling gives.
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
        // Clean drawer: only when the screen goes away, so that it comes back whole after Home
        root = (RelativeLayout)findViewById(R.id.RelativeLayout01);
        unbindDrawables();
        
        if(root != null)
        {    
            root.removeAllViews();
        }
        // This only requests a collection once the views are detached; the runtime may ignore it.
        System.gc();
    }
    
    /**
     * Clears the callback of the root background, the face image, and the TextView01 and
     * LinearLayout01 backgrounds, so none of these drawables keeps a reference back to its view
     * after the activity ends. Each view is checked for null before its drawable is touched.
     */
    private void unbindDrawables()
    {
        if (root != null) 
        {
            Drawable d = root.getBackground();
            d.setCallback(null);
        }
        
        ImageView akinatorImageView = (ImageView) findViewById(R.id.Akinator);
        if(akinatorImageView != null) 
        {
            Drawable d = akinatorImageView.getDrawable();
            d.setCallback(null);
        }
        
        TextView TextView01 = (TextView)findViewById(R.id.TextView01);
        if(TextView01 != null) 
        {
            Drawable d = TextView01.getBackground();
            d.setCallback(null);
        }   
        
        LinearLayout LinearLayout01 = (LinearLayout)findViewById(R.id.LinearLayout01);
        if(LinearLayout01 != null) 
        {
            Drawable d = LinearLayout01.getBackground();
            d.setCallback(null);
        }     
    }
}
