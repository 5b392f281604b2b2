/*
 * Shows a view built by PreferenceListOfServersForChannelsList as the whole screen. update is
 * called on every resume, so the list is refreshed each time the screen comes back.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceListOfServersForChannelsList;

public class PrefChannelsList extends BasePreference {

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate on first display as well.
		mImplementation.update();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built before the implementation's onCreate.
		setContentView(mImplementation.onCreateView(getLayoutInflater(), null));
		mImplementation.onCreate();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceListOfServersForChannelsList();
	}

}
