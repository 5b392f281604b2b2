/*
 * Hosts the add-channel screen. It loads the ajout_salon XML, lets PreferenceAddChannel set itself
 * up, and calls save through it every time the activity pauses.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.BasePreferenceActivity;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceAddChannel;

public class PrefAddChannel extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ajout_salon);
		
		// Comes after addPreferencesFromResource, so the XML's preferences already exist when the
		// implementation starts.
		mImplementation.onCreate();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		
		// Runs on each pause, not only on exit.
		mImplementation.save();
	}


	@Override
	public IPreferences createImplementation() {
		return new PreferenceAddChannel();
	}

}
