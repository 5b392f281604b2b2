/*
 * Hosts the general settings screen from preference_settings and starts PreferenceSettings after
 * loading it. Pausing calls no save on the implementation.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.BasePreferenceActivity;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceSettings;

public class PrefSettings extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
		
		// Called after the XML load, so the preferences it may use exist.
		mImplementation.onCreate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceSettings();
	}

}
