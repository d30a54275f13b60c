/*
 * Shares the guessed character on the player's feed. onCreate reads the GUESSED_PERSONNE extra and
 * wires two buttons to FacebookSession: login, then a post of the caption plus the name. The feed
 * button stays disabled until a session already exists or a login reports success. onCreate and
 * onResume both register this screen with GameApp and reapply its background, and onStart and
 * onStop open and close an analytics session as a pair.
 */
package net.lanrevio.akinator.facebook;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import net.lanrevio.akinator.R;
import net.lanrevio.akinator.apps.GameApp;

import standin.facebook.FacebookSession;

/**
 * Share on Facebook, opened with the GUESSED_PERSONNE extra: log in, then post the caption and the
 * guessed name to the feed. Everything goes through the sign-in stand-in.
 */
public class MainFacebookActivity extends CapptainActivity {

	private GameApp AkiEnvironnement;
	private Button login, feedButton;
	private TextView label;
	private String guessed_personne;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AkiEnvironnement = (GameApp) getApplicationContext();
		AkiEnvironnement.setActivity(this);

		setContentView(R.layout.facebook);

		guessed_personne = getIntent().getStringExtra("GUESSED_PERSONNE");
		// A missing extra becomes "" so the posted message reads "caption " rather than "caption
		// null".
		if (guessed_personne == null)
			guessed_personne = "";

		login = (Button) findViewById(R.id.login);
		label = (TextView) findViewById(R.id.label);
		feedButton = (Button) findViewById(R.id.feedButton);

		// The feed can only be used once logged in.
		if (FacebookSession.isLoggedIn())
			showLoggedIn();
		else
			feedButton.setEnabled(false);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AkiEnvironnement.tap();
				FacebookSession.login(MainFacebookActivity.this, new FacebookSession.Callback() {
					@Override
					public void onComplete(boolean success) {
						// A failed login leaves the label as it is and the feed button disabled.
						if (success)
							showLoggedIn();
					}
				});
			}
		});

		feedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AkiEnvironnement.tap();
				// Built at click time from the caption resource and the name read in onCreate.
				String message = getString(R.string.caption) + " " + guessed_personne;
				FacebookSession.postToFeed(message, new FacebookSession.Callback() {
					@Override
					public void onComplete(boolean success) {
						// On failure neither the label nor a toast changes, so the player sees
						// nothing.
						if (success) {
							label.setText(getString(R.string.FBSuccess));
							Toast.makeText(getBaseContext(), getString(R.string.FBSuccess),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		AkiEnvironnement.SetBackground();
	}

	/**
	 * Shared by the creation check and the login callback, so both paths leave the screen in the
	 * same state.
	 */
	private void showLoggedIn() {
		label.setText(getString(R.string.LoggedIn));
		feedButton.setEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen registers itself again whenever it comes back to the front, as onCreate does.
		AkiEnvironnement.setActivity(this);
		AkiEnvironnement.SetBackground();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible stretch of the screen is one
		// session.
		FlurryAgent.onStartSession(this, AkiEnvironnement.getFlurryLicence());
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
