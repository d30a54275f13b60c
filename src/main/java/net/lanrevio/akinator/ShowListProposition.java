/*
 * Lets the player name the character after Proposition's No answer past 70 questions, either by
 * picking from a list the web service loads or by typing a new name. onCreate starts a worker
 * thread that fills the shared WS through getContent while a progress dialog shows; returnRes then
 * fills the spinner from WS on the UI thread and closes the dialog. The OK handler reads the same
 * WS: a picked entry is turned into an id and sent to End as CHOIX, and a typed name of three or
 * more characters goes to ShowListSimilarite as INPUT.
 */
package net.lanrevio.akinator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.apps.ShowListPropositionWS;
import net.lanrevio.akinator.data.FunctionAkinator;

/**
* Liste des propositions
* Choix d'une proposition de la liste ou saisie d'un nouveau nom
* Choix dans la liste -> activité End
* Saisie d'un nom -> comparaison dans ShowListSimilarite
*/
public class ShowListProposition extends CapptainActivity {
	private GameApp AkiEnvironnement;
	private Spinner selectPerso;
	private EditText inputPerso;
	private EditText EditT_Description;
	private TextView textInfo;
	private ShowListPropositionWS WS;
	/**
	 * Shown in onCreate and dismissed by returnRes once loading ends, or in onDestroy if the
	 * screen goes away first.
	 */
	private ProgressDialog m_ProgressDialog = null; 
	private Runnable viewOrders;
	    
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
	    
		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);
	    
		// Created before the worker starts and kept in a field, since the loader fills it and both
		// displayContent and the OK handler read it.
		WS = new ShowListPropositionWS(getBaseContext());
		
		setContentView(R.layout.list_proposition);
		viewOrders = new Runnable(){
	        	public void run() {
	        		getContent();
		        }
		};
		
		// The loader hands its result back through runOnUiThread, which from a worker thread
		// queues the work behind this onCreate call, so the dialog and the view fields below are
		// set before displayContent uses them.
		Thread thread =  new Thread(null, viewOrders, "Loadings details");
	    thread.start();
	      // Affichage d'une fenêtre de chargement en attendant le chargement des données
	    m_ProgressDialog = ProgressDialog.show(ShowListProposition.this,getString(R.string.PleaseWait), getString(R.string.LoadKey), false);
			
		selectPerso = (Spinner)findViewById(R.id.selectProposition);								// Selection des info du perso	
		textInfo = (TextView)findViewById(R.id.TextProposition);									// Informations sur le perso	
		inputPerso = (EditText)findViewById(R.id.inputProposition);						// Entré de l'information du perso	
		EditT_Description = (EditText)findViewById(R.id.inputDescription);
		EditT_Description.setVisibility(TextView.INVISIBLE);
		
		inputPerso.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the field only while it still holds the placeholder text, so a name
                // already typed is kept.
                if(inputPerso.getText().toString().equals(getString(R.string.NameofpersoKey)))
                {
                    inputPerso.setText("");
                }
            }
        });
		
		// Validation de la proposition
		Button btnOK = (Button)findViewById(R.id.SubmitProposition); 
		
	    btnOK.setOnClickListener(new View.OnClickListener( ) {
	          @Override
	          public void onClick(View v) {
	        	AkiEnvironnement.tap();
			    String inputProposition = inputPerso.getText().toString();
			    // With no list loaded, nothing is selected: that counts as the empty pick.
			    String selectProposition = selectPerso.getSelectedItem() == null ? "" : selectPerso.getSelectedItem().toString();							
					    
			    // Si aucun proposition d'entré il faut obligatoirement choisir une proposition
			    if ("".equals(inputProposition) || inputProposition.equals(selectProposition))
			    {
			    	// Reached when nothing was typed or the typed text equals the selection; for
			    	// example an empty field with an empty spinner gives the red prompt, while
			    	// typing 'Zorro' with 'Zorro' selected counts as picking it.
			    	if ( "".equals(selectProposition))
			    	{
			    		// Il faut choisir une proposition
			    		textInfo.setTextColor(Color.RED);
			        	textInfo.setText(getString(R.string.ChoosePickKey)+"\n"+getString(R.string.AddBelowKey));		        	
			    	}
			    	else
			    	{
			    		// With an empty id, the current activity is closed without opening End.
			    		String id_proposition = WS.findInPropList(selectProposition);
			    		
			    		if(!id_proposition.equals(""))
			    		{
			    			Intent showEnd = new Intent(AkiEnvironnement.getActivity(), End.class);
			    			showEnd.putExtra("CHOIX",""+id_proposition);
			    			startActivity(showEnd);
								        		
				        	AkiEnvironnement.getActivity().finish();
			    		}
			    		
			    		else
			    		{
			    			AkiEnvironnement.getActivity().finish();
			    		}
			    		
			        }
			    }
			    
			    else if(inputProposition.length()<3)
			    {
			    	// A typed name that differs from the selection needs at least three
			    	// characters: 'Al' is refused here, while 'Ali' goes on to the similarity
			    	// screen.
			    	Toast.makeText(getBaseContext(), getString(R.string.ErrormincarKey),Toast.LENGTH_SHORT).show();
			        textInfo.setText(getString(R.string.ErrormincarKey));
			    }
			    
			    else
			    {
			    	//Click sur le bouton
			    	//comparaison renforce -> s'execute dans ShowListSimilarite
				    Intent showSim = new Intent(ShowListProposition.this, ShowListSimilarite.class);
				    showSim.putExtra("INPUT", inputProposition);
					startActivity(showSim);
					ShowListProposition.this.finish();
				}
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
	
	private void getContent(){
		try{
			WS.get_data();				
		}catch (Exception e) 
		{
			FunctionAkinator.Log("e", "BACKGROUND_PROC", e);
		}
        // Posted even when get_data throws, so the dialog is dismissed after a failed load too.
        runOnUiThread(returnRes);
	}
	
	private Runnable returnRes = new Runnable() {

        public void run() {
        	displayContent();
        	try{ m_ProgressDialog.dismiss();}catch(Exception e){}
	    }
	};
	    
	private void displayContent(){
        try{
        	// If reading the labels or building the adapter fails, the catch below leaves the
        	// spinner empty, and the OK handler then treats the selection as an empty pick.
        	String[] list_perso = WS.getPropLabels();
                
            // Remplir le spinner avec les propositions
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.textview, list_perso);	
            selectPerso.setAdapter(adapter);
            selectPerso.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    selectPerso.showContextMenu();
                    return true;
                }
            });
	        selectPerso.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView parent, View arg1, int position, long id) {
                // Choosing a list entry wipes the typed name, so OK then follows the pick path.
                inputPerso.setText("");
            }
            
            public void onNothingSelected(AdapterView<?> arg0) {}
            });
         }catch(Exception e){}	
	}
	
	@Override  
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                 
         // Back frees the shared resources and closes. Other keys go to the default handling.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 AkiEnvironnement.freeRessource();
               finish();
          }
          
         // For Back the || short-circuits, so super.onKeyDown is not called and true is returned.
         return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Only logs the event; no memory is released here.
		FunctionAkinator.Log("e", "onLowMemory SLP");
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
	}
	
}
