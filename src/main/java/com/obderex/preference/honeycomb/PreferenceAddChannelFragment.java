/*
 * Hosts the channel add/edit form. onCreate loads the preference_add_channel entries before the
 * implementation's onCreate looks them up. onPause asks the implementation to save, so edits are
 * stored each time the fragment leaves the foreground.
 */
package com.obderex.preference.honeycomb;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.obderex.R;
import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceAddChannel;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceAddChannelFragment extends BasePreference {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_add_channel);
		mImplementation.onCreate();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mImplementation.save();
	}
	
	@Override
	public IPreferences createImplementation() {
		return new PreferenceAddChannel();
	}
}
