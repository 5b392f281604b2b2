/*
 * Shows the view built by PreferenceServersList as the whole screen and lets that object fill the
 * options menu. update runs on every resume, including the first one after onCreate.
 */
package com.obderex.preference.gingerbread;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceServersList;

public class PrefServersList extends BasePreference {

	@Override
	protected void onResume() {
		super.onResume();
		mImplementation.update();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is set before the implementation's onCreate runs.
		setContentView(mImplementation.onCreateView(getLayoutInflater(), null));
		mImplementation.onCreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		mImplementation.onCreateOptionsMenu(m);
		// True keeps the menu the implementation filled visible.
		return true;
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceServersList();
	}

}
