/*
 * Edits a server through the ajout_serveur preference XML. The implementation's onCreate runs
 * after the XML is loaded, and its save runs on every onPause.
 */
package com.obderex.preference;

import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.implementation.PreferenceAddServer;

public class PrefAddServer extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.ajout_serveur);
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
