/*
 * Shows the list of servers. The implementation supplies the content view and the options menu,
 * and it is updated each time the activity resumes.
 */
package com.obderex.preference;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.obderex.preference.implementation.PreferenceServersList;

public class PrefServersList extends BasePreference {

	@Override
	public IPreferences createImplementation() {
		return new PreferenceServersList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mImplementation.update();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(mImplementation.onCreateView(getLayoutInflater(), null));
		mImplementation.onCreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infl = getMenuInflater();
		mImplementation.onCreateOptionsMenu(menu, infl);
		// Returning true makes Android display the menu that was just filled.
		return true;
	}
}
