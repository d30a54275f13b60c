/*
 * Lets the user edit game settings (akinometer display, vibration, persona proposals and visual
 * style) and optionally reset the played and won counters. onCreate copies the current values from
 * the shared GameApp into the tmp_* fields. Each checkbox listener and style button then changes
 * only those fields and the matching icon, so nothing reaches GameApp until Save writes back the
 * values that differ, while Cancel just finishes and drops them. The style buttons go through
 * color_selected_style, which swaps button backgrounds and updates tmp_style_akinator.
 */
package net.lanrevio.akinator;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import java.lang.ref.WeakReference;

import net.lanrevio.akinator.apps.GameApp;
import net.lanrevio.akinator.data.FunctionAkinator;

public class Options extends CapptainActivity {

	/**
	 * Application object shared by the screens; holds the persisted settings this screen reads and
	 * writes.
	 */
	private GameApp AkiEnvironnement;
	/**
	 * Armed by the first tap on the reset-stats button and disarmed by the next; Save clears the
	 * counters only while it is true.
	 */
	private boolean initStat = false;
	/**
	 * Pending settings: seeded from GameApp in onCreate, changed by the checkboxes, and written
	 * back only by Save.
	 */
	private boolean tmpCanVibrate, tmp_show_perso, tmp_display_akinometer;
	/**
	 * Pending style name; besides the five button styles it can hold "time", which is set when the
	 * selected style is tapped again.
	 */
	private String tmp_style_akinator;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);

		setContentView(R.layout.options);

		//
		//	Get the data about the options availables 
		//

		tmp_display_akinometer = AkiEnvironnement.isAkinometerAvailable();
		tmpCanVibrate = AkiEnvironnement.isVibratationAvailable();
		tmp_show_perso = AkiEnvironnement.arePropositionShowed();
		tmp_style_akinator = AkiEnvironnement.getStyleAkinator();

		// These icons are dimmed to alpha 100 out of 255 when their feature is off and restored to
		// 255 when it is on.
		final ImageView akinometer = (ImageView) findViewById(R.id.icon); 
		final ImageView vibreur = (ImageView) findViewById(R.id.tel_vibrating);
		final ImageView personnalisation =(ImageView) findViewById(R.id.ImgPersonnaliser);
		final CheckBox chkAkinometer = (CheckBox) findViewById(R.id.CheckAkinometer);
		final CheckBox chkVibreur = (CheckBox) findViewById(R.id.CheckVibreur);
		final CheckBox chkPerso = (CheckBox) findViewById(R.id.CheckPerso);						

		//
		// Display the correct elements according to the configuration
		//

		if (!AkiEnvironnement.arePropositionShowed())
		{
			personnalisation.setAlpha(100);
			chkPerso.setChecked(false);
		}
		else{
			chkPerso.setChecked(true);
		}

		if (!AkiEnvironnement.isAkinometerAvailable())
		{
			akinometer.setAlpha(100);
			chkAkinometer.setChecked(false);
		}
		else{
			chkAkinometer.setChecked(true);
		}

		if (!AkiEnvironnement.isVibratationAvailable())
		{
			vibreur.setAlpha(100);
			chkVibreur.setChecked(false);
		}
		else{
			chkVibreur.setChecked(true);
		}					

		//
		//	MANAGE STYLE CHANGE
		//

		color_selected_style(AkiEnvironnement.getStyleAkinator(),"no old style");

		// The placeholder old style given above matches no known name, so that call only
		// highlights the current style and sets tmp_style_akinator. Each button below passes the
		// pending style as the old one, so a second tap on the selected button deselects it.
		final ImageButton styleNormal = (ImageButton) findViewById(R.id.aki_style_normal);
		styleNormal.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Every style tap sends the same analytics event name, so the styles are not told
				// apart in it.
				getCapptainAgent().sendSessionEvent("Options Style Change Button", null);
				AkiEnvironnement.tap();
				color_selected_style("normal",tmp_style_akinator);
			}
		});

		final ImageButton styleDj = (ImageButton) findViewById(R.id.aki_style_dj);
		styleDj.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getCapptainAgent().sendSessionEvent("Options Style Change Button", null);
				AkiEnvironnement.tap();
				color_selected_style("dj",tmp_style_akinator);
			}
		});

		final ImageButton styleSummer = (ImageButton) findViewById(R.id.aki_style_summer);
		styleSummer.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getCapptainAgent().sendSessionEvent("Options Style Change Button", null);
				AkiEnvironnement.tap();
				color_selected_style("summer",tmp_style_akinator);
			}
		});

		final ImageButton styleWinter = (ImageButton) findViewById(R.id.aki_style_winter);
		styleWinter.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getCapptainAgent().sendSessionEvent("Options Style Change Button", null);
				AkiEnvironnement.tap();
				color_selected_style("winter",tmp_style_akinator);
			}
		});

		final ImageButton styleNight = (ImageButton) findViewById(R.id.aki_style_night);
		styleNight.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getCapptainAgent().sendSessionEvent("Options Style Change Button", null);
				AkiEnvironnement.tap();
				color_selected_style("night",tmp_style_akinator);
			}
		});

		//
		//	Base button size on the device resolution
		//

		DisplayMetrics dm = new DisplayMetrics();
		// Style buttons get a square minimum side of one fifth of the screen width, capped at 100
		// px: a 480 px wide screen gives 96, and a 720 px one gives 144, which is cut to 100.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width_style_aki = (int)(dm.widthPixels*0.2);

		if (width_style_aki>100)
		{
			width_style_aki=100;
		}

		styleNormal.setMinimumWidth(width_style_aki);
		styleNormal.setMinimumHeight(width_style_aki);
		styleDj.setMinimumWidth(width_style_aki);
		styleDj.setMinimumHeight(width_style_aki);
		styleNight.setMinimumWidth(width_style_aki);
		styleNight.setMinimumHeight(width_style_aki);
		styleSummer.setMinimumWidth(width_style_aki);
		styleSummer.setMinimumHeight(width_style_aki);
		styleWinter.setMinimumWidth(width_style_aki);
		styleWinter.setMinimumHeight(width_style_aki);

		//
		// 	Manage cancel button
		//

		Button cancel = (Button)findViewById(R.id.btnCancel);
		// Cancel discards every pending change, including an armed stats reset, since nothing has
		// been written to GameApp yet.
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				AkiEnvironnement.tap();
				finish();
			}
		});			

		//
		//	Manage the stats
		//

		final Button init = (Button)findViewById(R.id.btInitStats);
		init.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				getCapptainAgent().sendSessionEvent("Options Init Stats Button", null);
				AkiEnvironnement.tap();
				// A second tap cancels the armed reset without another message; the warning toast
				// appears only when arming.
				if (initStat == true){
					initStat = false;
				}else{

					Toast.makeText(getBaseContext(), getString(R.string.WarnAboutStats), Toast.LENGTH_LONG).show();

					initStat = true;
				}
			}
		});			

		//
		//	Manage the akinometer selection
		//

		chkAkinometer.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AkiEnvironnement.tap();
				if (isChecked) {
					akinometer.setAlpha(255);
					tmp_display_akinometer = true;
				}
				else {
					akinometer.setAlpha(100);
					tmp_display_akinometer=false;
				}
			}
		});

		//
		//	Manage the vibration feature
		//

		chkVibreur.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike the other checkboxes, tap() runs here only when vibration is switched on,
				// not when it is switched off.
				if (isChecked) {
					tmpCanVibrate=true;
					AkiEnvironnement.tap();
					vibreur.setAlpha(255);
				}
				else{
					tmpCanVibrate=false;
					vibreur.setAlpha(100);
				}
			} 				 
		});

		//
		//	Manage the personnalization feature
		//

		chkPerso.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AkiEnvironnement.tap();
				if (isChecked) {
					personnalisation.setAlpha(255);
					tmp_show_perso=true;
				}
				else{
					personnalisation.setAlpha(100);
					tmp_show_perso=false;
				}
			}
		});

		//
		//	Set the save button
		//

		final Button save = (Button) findViewById(R.id.BtnSave);
		// Save writes each pending value only when it differs from the stored one, so unchanged
		// settings call no setter; LogOption runs before the writes and again after finish().
		save.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				AkiEnvironnement.LogOption();
				AkiEnvironnement.tap();	
				if(initStat)
				{
					// The counters are stored as strings, so the reset writes "0" rather than an
					// integer.
					AkiEnvironnement.setNbGamePlayed("0");  
					AkiEnvironnement.setNbGameWon("0");

					Toast.makeText(getBaseContext(), getString(R.string.StatsDeleted), Toast.LENGTH_LONG).show();
				}

				if (tmp_show_perso != AkiEnvironnement.arePropositionShowed())
				{
					AkiEnvironnement.setShowProposition(tmp_show_perso);
				}

				if(tmp_display_akinometer != AkiEnvironnement.isAkinometerAvailable())
				{
					AkiEnvironnement.setAkinometerAvailable(tmp_display_akinometer);
				}

				if(tmpCanVibrate != AkiEnvironnement.isVibratationAvailable())
				{
					AkiEnvironnement.setCanVibrate(tmpCanVibrate);
				}


				// The style is a String, so it is compared by content with equals before being
				// written back.
				if (!tmp_style_akinator.equals(AkiEnvironnement.getStyleAkinator()))
				{
					AkiEnvironnement.setStyleAkinator(tmp_style_akinator);
				}

				AkiEnvironnement.tap();
				finish();
				AkiEnvironnement.LogOption();
			}
		});

		// A saved state means the activity is being recreated, for example after a rotation, so
		// the Flurry event is logged only on the first creation.
		if (savedInstanceState == null){
			FlurryAgent.onEvent("Options");
		}
		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.SetBackground();
	}

	/**
	 * Re-registering on resume keeps GameApp pointing at this screen when the user returns from
	 * another activity, and reapplies the background.
	 */
	@Override
	public void onResume(){
		super.onResume();
		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.SetBackground();
	}

	/**
	 * Moves the highlight between style buttons: the button for old_style gets its _off drawable,
	 * then, if new_style differs, the new button gets its lit drawable and becomes the pending
	 * style. Tapping the style that is already pending leaves every button off and sets the
	 * pending style to "time". Example: with "dj" pending, tapping summer gives dj_off, a lit
	 * summer and "summer" pending; tapping summer again gives summer_off and "time" pending.
	 * Unknown names change no button.
	 */
	public void color_selected_style(String new_style, String old_style){
		FunctionAkinator.Log(new_style,old_style);

		/*
		 * Unselect the previously selected style.
		 */
		if (old_style.equals("dj")){
			WeakReference<ImageButton> styleDj = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_dj));
			styleDj.get().setBackgroundResource(R.drawable.dj_off);
		}
		else if (old_style.equals("summer")){
			WeakReference<ImageButton> styleSummer= new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_summer));
			styleSummer.get().setBackgroundResource(R.drawable.summer_off);
		}
		else if (old_style.equals("winter")){
			WeakReference<ImageButton> styleWinter = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_winter));
			styleWinter.get().setBackgroundResource(R.drawable.winter_off);
		}
		else if (old_style.equals("night")){
			WeakReference<ImageButton> styleNight = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_night));
			styleNight.get().setBackgroundResource(R.drawable.night_off);
		}
		else if (old_style.equals("normal")){
			WeakReference<ImageButton> styleNormal = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_normal));
			styleNormal.get().setBackgroundResource(R.drawable.normal_off);
		}
		/*
		 * If the new style is not the same as the old one we select the new style
		 */
		if (!old_style.equals(new_style))
		{
			if(new_style.equals("dj")){
				WeakReference<ImageButton> styleDj = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_dj));
				styleDj.get().setBackgroundResource(R.drawable.dj);
			}
			else if (new_style.equals("summer")){
				WeakReference<ImageButton> styleSummer= new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_summer));
				styleSummer.get().setBackgroundResource(R.drawable.summer);
			}
			else if (new_style.equals("winter")){
				WeakReference<ImageButton> styleWinter = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_winter));
				styleWinter.get().setBackgroundResource(R.drawable.winter);
			}
			else if (new_style.equals("night")){
				WeakReference<ImageButton> styleNight = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_night));
				styleNight.get().setBackgroundResource(R.drawable.night);
			}
			else if (new_style.equals("normal")){
				WeakReference<ImageButton> styleNormal = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.aki_style_normal));
				styleNormal.get().setBackgroundResource(R.drawable.normal);
			}

			tmp_style_akinator=new_style;
		}else
		{
			/*
			 * If the user want to unselect a style, it is set back to the original one 
			 * (determined according to the time).
			 */
			tmp_style_akinator="time";
		}

		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.SetBackground();
	}		

	/**
	 * A Flurry session is opened here and closed in onStop, so each visible period of the screen
	 * is one session; the licence key comes from GameApp.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
