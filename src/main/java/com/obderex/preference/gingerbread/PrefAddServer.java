/*
 * Hosts the add-server screen. It loads the ajout_serveur XML, then starts PreferenceAddServer and
 * calls its save on every pause of the activity.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.BasePreferenceActivity;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceAddServer;

public class PrefAddServer extends BasePreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ajout_serveur);
		
		// Placed after the XML is added, so the implementation sees the loaded preferences.
		mImplementation.onCreate();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImplementation.save();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceAddServer();
	}

}
