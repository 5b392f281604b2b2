/*
 * Shows the view built by PreferenceChannelsListPerServer, lets that object fill the options menu,
 * and calls its update on every resume.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceChannelsListPerServer;

public class PrefChannelsListPerServer extends BasePreference {

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		mImplementation.onCreateOptionsMenu(m);
		// Returning true shows whatever menu the implementation filled in.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mImplementation.onCreateView(getLayoutInflater(), null));
		mImplementation.onCreate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after onCreate on first display.
		mImplementation.update();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceChannelsListPerServer();
	}

}
