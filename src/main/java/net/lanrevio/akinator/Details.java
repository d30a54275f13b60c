/*
 * Shows a list of details fetched from a web service. onCreate starts a background thread that
 * calls DetailsWS.get_data and shows a progress dialog while it runs. When the thread ends,
 * returnRes is queued on the UI thread, binds the result to an OrderAdapter and dismisses the
 * dialog. The New Game button only finishes this screen, returning to whatever lies below it.
 */
package net.lanrevio.akinator;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import net.lanrevio.akinator.apps.DetailsWS;
import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.FunctionAkinator;
import net.lanrevio.akinator.data.Order;
import net.lanrevio.akinator.data.OrderAdapter;

public class Details extends ListActivity 
{     
    private ProgressDialog m_ProgressDialog = null;
    private Runnable viewOrders;
    private GameApp AkiEnvironnement;
    /**
     * Written by the loading thread and read on the UI thread in displayDetails, which runs only
     * after the thread has posted returnRes.
     */
    private ArrayList<Order> m_orders;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {      
        super.onCreate(savedInstanceState);
        
        AkiEnvironnement 	= (GameApp)getApplicationContext();
        AkiEnvironnement.setActivity(this);

        setContentView(R.layout.details);
        
        // Loading starts on each creation, a recreation included, since the list is not saved.
        viewOrders = new Runnable()
        {
            public void run()
            {
                getDetails();
            }
        };

        // Because runOnUiThread from another thread queues the runnable, returnRes cannot run
        // before onCreate returns, so m_ProgressDialog is already assigned when returnRes
        // dismisses it.
        Thread thread =  new Thread(null, viewOrders, "Loadings details");
        thread.start();

        m_ProgressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.LoadKey), false);

        // Create an event
        FlurryAgent.onEvent("Details");

        final Button btNewGame = (Button)findViewById(R.id.BtnNewGame);

        btNewGame.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                btNewGame.setTextColor(Color.parseColor("#B1B5C1"));
                AkiEnvironnement.tap(); 
                // End finishes itself when it opens this screen, so finishing here does not return
                // to End.
                finish();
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


    private void getDetails()
    {
        try
        {
            DetailsWS ws = new DetailsWS(getBaseContext());
            // On any exception m_orders keeps its previous value (null on a first load) and the
            // error is logged; returnRes is still posted, so the dialog is dismissed either way.
            m_orders = ws.get_data();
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
            displayDetails();
            try{m_ProgressDialog.dismiss();}catch(Exception e){};
        }
    };

    
    private void displayDetails()
    {
        try
        {
            // An adapter is built from whatever m_orders holds; any exception here is dropped, and
            // the list then stays without an adapter.
            OrderAdapter m_adapter = new OrderAdapter(this, R.layout.row, m_orders, this);
            setListAdapter(m_adapter);
            m_adapter.notifyDataSetChanged();        
        }
        catch(Exception e){;};
    }

    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        FunctionAkinator.Log("e","onLowMemory Details");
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
