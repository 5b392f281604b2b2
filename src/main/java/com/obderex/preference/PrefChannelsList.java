/*
 * Lists servers so their channel lists can be picked. onCreate takes the content view from the
 * implementation and then calls its onCreate, and onResume calls update each time the screen
 * returns.
 */
package com.obderex.preference;

import android.os.Bundle;

import com.obderex.preference.implementation.PreferenceListOfServersForChannelsList;

public class PrefChannelsList extends BasePreference {

	@Override
	public IPreferences createImplementation() {
		return new PreferenceListOfServersForChannelsList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mImplementation.update();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(mImplementation.onCreateView(getLayoutInflater(), null));
		mImplementation.onCreate();
	}
}
