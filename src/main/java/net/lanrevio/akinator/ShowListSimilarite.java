package net.lanrevio.akinator;

import android.app.ProgressDialog;
import android.content.Intent;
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
import net.lanrevio.akinator.apps.ShowListSimilariteWS;
import net.lanrevio.akinator.data.FunctionAkinator;

/**
 * Page de resultats de la similarite avec une personne
 *
 */
public class ShowListSimilarite extends CapptainActivity {
	/**
	 * Holds the progress dialog of the most recent background job; returnRes dismisses whichever
	 * dialog is stored here at that moment.
	 */
	private ProgressDialog m_ProgressDialog = null; 
	private Runnable getContents;
	private Spinner selectPerso;
	private String[] perso;
	private int[] id;
	String _input;
	String _description;
	private EditText inputPerso;
	private EditText inputDescription;
	String _num_game;
	private TextView firstTxt;
	private TextView secondTxt;
	private GameApp AkiEnvironnement;
	private String[] answered_value;
	private ShowListSimilariteWS WS;

	@Override
	/** 
	 * Construit la page, lance la recuperation des personnalites similaires et installe les listeners
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AkiEnvironnement=(GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);
		setContentView(R.layout.list_proposition);
		
		selectPerso = (Spinner) findViewById(R.id.selectProposition);
		inputPerso = (EditText) findViewById(R.id.inputProposition);
		inputPerso.setEnabled(false);
		inputDescription = (EditText) findViewById(R.id.inputDescription);
		firstTxt = (TextView) findViewById(R.id.TextView01);
		firstTxt.setText(getString(R.string.SimilaireKey));
		secondTxt = (TextView) findViewById(R.id.TextProposition);
		secondTxt.setText(getString(R.string.thxToIntroduce));
		TextView thirdTxt = (TextView) findViewById(R.id.TextView02);
		thirdTxt.setVisibility(View.VISIBLE);		
		
		// Recuperation des personnalites similaires auprès du Web service, aussi après une recréation
		Bundle extras = getIntent().getExtras();
		_input = extras.getString("INPUT");
		
		
		getContents = new Runnable(){
			public void run() {
				try {
					WS= new ShowListSimilariteWS(getBaseContext());
					answered_value=WS.get_data(_input);
					
					// The value "retsemblable" in slot 1 means there is no list of similar
					// personalities, so the table is parsed only otherwise.
					if (!answered_value[1].equals("retsemblable")){
						WS.traite_tableau(answered_value);
					}
	
				} catch (Exception e) {
					FunctionAkinator.Log("e","BACKGROUND_PROC",e);
					try {
						WS= new ShowListSimilariteWS(getBaseContext());
						answered_value=WS.get_data(_input);
						
						if (answered_value[1].indexOf("retsemblable")==-1){ // On l'a trouve...
							WS.traite_tableau(answered_value);
						}
					} catch (Exception e1) {
						FunctionAkinator.Log("e","BACKGROUND_PROC La meme...",e1);
						// If the retry also fails, the answer is forced to the no-list value,
						// so fillData leaves the spinner empty.
						answered_value=new String[]{"","retsemblable"};
					}
				}
				// This is reached whether the fetch succeeded or not, so returnRes always runs
				// and dismisses the dialog.
				finThreadRecupereSimilarite();
			}
		};
		
		Thread thread =  new Thread(null, getContents, "Loadings details");
        thread.start();
        // The dialog is assigned after the thread starts. That is still in time, because the
        // worker's result is posted to the UI thread and runs only after onCreate returns.
        m_ProgressDialog = ProgressDialog.show(ShowListSimilarite.this,    
				 getString(R.string.PleaseWait), getString(R.string.LoadKey), false);	
        		
		

		
		// A long press opens the spinner's context menu and consumes the event.
		selectPerso.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				selectPerso.showContextMenu();
				
				return true;
			}
		});		
		
		// Si on selectionne un item, alors on efface la description
		selectPerso.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
		        inputDescription.setText("");
		    }

		    public void onNothingSelected(AdapterView adapterView) {
		        return;
		    }
		});
		
		
		inputDescription.setOnClickListener(new View.OnClickListener(){
		     
			public void onClick(View v) {
				// The field is cleared only while it still holds the placeholder text, so text the
				// user typed is kept.
				_description=inputDescription.getText().toString();
				if (_description.equals(getString(R.string.inputDescription)))	{
					inputDescription.setText("");
				}
			}
		});
		
		Button btn_ok = (Button) findViewById(R.id.SubmitProposition);
		btn_ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AkiEnvironnement.tap();
				boolean found=false;
				// perso and id are parallel arrays: the name at index i is sent as id[i].
				perso=WS.getPerso();
				id=WS.getId();
				_description=inputDescription.getText().toString();
				

				
				// On ne prend pas en compte la propositon si il y a une description
				if (_description.equals("")){
					try{
						String proposition=selectPerso.getSelectedItem().toString();

						// The loop starts at 1, so perso[0] is never matched, and it stops at the
						// first match.
						for (int i=1;i<perso.length && !found;i++){
							if (perso[i].equals(proposition)){
									found=true;
									final int indice_choix=id[i];
									getContents = new Runnable(){
										public void run() {
											try {
												WS.found_in_the_list_of_similarity(indice_choix);
											} catch (Exception e) {
												FunctionAkinator.Log("e","BACKGROUND_PROC",e);
											}
											// End receives "-1" after a choice from the list, and
											// "" after a free description.
											finThread("-1");
										}
									};
									
									Thread thread =  new Thread(null, getContents, "Loadings details");
						            thread.start();
						            m_ProgressDialog = ProgressDialog.show(ShowListSimilarite.this,    
					  				  getString(R.string.PleaseWait), getString(R.string.LoadKey), false);	
								
							}		
						}
					}catch(NullPointerException e){
						found = false;
					}
				}
				
				if (!found){
                   FunctionAkinator.Log("not found");
                   // The description must have at least 3 characters; a shorter one only shows an
                   // error toast.
                   if ((_description.length()>2)){
                
						getContents = new Runnable(){
							public void run() {
								try {
									WS.not_found_in_the_list(_input,_description);
								} catch (Exception e) {
									FunctionAkinator.Log("e","BACKGROUND_PROC",e);
								}
								finThread("");
							}
						};
						
						Thread thread =  new Thread(null, getContents, "Loadings details");
			            thread.start();
			            m_ProgressDialog = ProgressDialog.show(ShowListSimilarite.this,    
		  				  getString(R.string.PleaseWait), getString(R.string.LoadKey), false);	
                 
                   }else{
                       FunctionAkinator.Log("3 caractere minimum");
                       Toast.makeText(getBaseContext(), getString(R.string.ErrormincarKey), Toast.LENGTH_SHORT).show();
                   }
                          
                }
					
		}});
		
		AkiEnvironnement.SetBackground();
	}
	
	@Override
	/** 
	 * Remet à jour la page et son background quand la page devient active
	 */
	public void onResume(){
		super.onResume();
		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.SetBackground();
	}
	

    /**
     * Fills the spinner, then dismisses the current dialog. Exceptions from dismiss are ignored.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
              fillData(); 
              try{m_ProgressDialog.dismiss();}catch(Exception e){;}
        }
  	};
	  
  	private void finThreadRecupereSimilarite(){
  		runOnUiThread(returnRes);
  		
  	}
	
  	/** 
  	 * Passe a la page de fin en lui transmettant le choix
  	 * 
  	 * @param indice_choix le choix transmis a la page de fin
  	 */
  	private void finThread(String indice_choix){
  		// This is called from a worker thread. It posts the refresh, then opens End with the
  		// choice and closes this page.
  		runOnUiThread(returnRes);
  		Intent showEnd = new Intent(ShowListSimilarite.this, End.class);
		showEnd.putExtra("CHOIX",indice_choix);
		startActivity(showEnd);
		finish();
		
	}
	
	 /** 
     * Affiche la saisie et la liste des personnalités similaires
     */
    private void fillData() {
    	try {
			inputPerso.setText(_input);
			
			// If the answer is null, or slot 1 is null or the no-list value, the spinner is left
			// unchanged. An answer shorter than 2 entries shows the error toast, and any other
			// exception is ignored.
			if (answered_value!=null){
				if (answered_value[1]!=null){
					if (!answered_value[1].equals("retsemblable")){
						String[] list_perso=WS.getPerso();
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.textview,list_perso);
						selectPerso.setAdapter(adapter);
					}
				}
			}

		}catch(ArrayIndexOutOfBoundsException e){
			Toast.makeText(getBaseContext(), getString(R.string.ErrorKey), Toast.LENGTH_LONG).show();			
			
		}catch(Exception e){
			;
		}
   }

    @Override
	/** 
	 * On appelle la fonction onSaveInstanceState() de la classe parent et on ajoute en plus la saisie
	 * afin qu'elle soit recuperee a la recreation de l'activite
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the input is saved, not the fetched list.
		outState.putString("INPUT",_input);
	}
	
	
	@Override
	/** 
	 * On appelle la fonction onRestoreInstanceState() de la classe parent et on en profite pour récuperer 
	 * les données comme INPUT
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		_input=savedInstanceState.getString("INPUT");
		_description=savedInstanceState.getString("DESCRIPTION");
		fillData();
	}
	
	@Override
	/** 
	 * Touche retour : libere les ressources et ferme la page
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event){

		// Back frees the resources and closes. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			 AkiEnvironnement.freeRessource();
			 finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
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
