/*
 * Hosts the nick preference screen from preference_nick and starts PreferenceNick once the XML is
 * loaded. Pausing does not call save on it.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.BasePreferenceActivity;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceNick;

public class PrefNick extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_nick);
		// Follows the XML load, so the preferences are in place.
		mImplementation.onCreate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceNick();
	}

}
