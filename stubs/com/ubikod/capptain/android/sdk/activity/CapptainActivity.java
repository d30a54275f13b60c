/*
 * Stand-in of the Capptain base activity: a plain Activity that hands out the in-memory
 * CapptainAgent stand-in. Nothing is sent anywhere.
 */
package com.ubikod.capptain.android.sdk.activity;

import android.app.Activity;

import com.ubikod.capptain.android.sdk.CapptainAgent;

public class CapptainActivity extends Activity {

	public CapptainAgent getCapptainAgent() {
		return CapptainAgent.getInstance();
	}
}
