/*
 * Hosts the IRC preference screen from preference_irc and starts PreferenceIRC once the XML is
 * loaded. Unlike the add screens, it does not call save on pause.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.BasePreferenceActivity;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceIRC;

public class PrefIRC extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_irc);
		// Runs after the XML is added, so its preferences exist.
		mImplementation.onCreate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceIRC();
	}

}
