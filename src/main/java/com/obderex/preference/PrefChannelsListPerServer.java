/*
 * Shows the channel list of one server. The content view and options menu come from the
 * implementation. Its onCreate runs after the view is set, and update runs on every resume.
 */
package com.obderex.preference;

import android.os.Bundle;
import android.view.Menu;

import com.obderex.preference.implementation.PreferenceChannelsListPerServer;

public class PrefChannelsListPerServer extends BasePreference {

	@Override
	public IPreferences createImplementation() {
		return new PreferenceChannelsListPerServer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mImplementation.onCreateOptionsMenu(menu, getMenuInflater());
		// Returning true makes Android display the menu the implementation filled.
		return true;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(mImplementation.onCreateView(getLayoutInflater(), null));
	
		mImplementation.onCreate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mImplementation.update();
	}
	
}
