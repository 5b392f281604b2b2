/*
 * Shows the channel list of one server with a view built wholly by the implementation, not from a
 * preference XML. onCreate enables the options menu so BasePreference's menu forwarding runs.
 * onResume calls update so the list is refreshed each time the fragment returns to the foreground.
 */
package com.obderex.preference.honeycomb;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceChannelsListPerServer;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceChannelsListPerServerFragment extends BasePreference {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Android calls onCreateView after onCreate, so mImplementation is already created and
		// initialised here.
		return mImplementation.onCreateView(inflater, container);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mImplementation.onCreate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mImplementation.update();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceChannelsListPerServer();
	}
}
