/*
 * Shows the server list with a view built wholly by the implementation. onCreate enables the
 * options menu so BasePreference forwards menu creation and clicks. onResume calls update so the
 * list is refreshed each time the fragment returns to the foreground.
 */
package com.obderex.preference.honeycomb;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceServersList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceServersListFragment extends BasePreference {
	@Override
	public void onResume() {
		super.onResume();
		mImplementation.update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Android calls this after onCreate, so mImplementation is already created and initialised
		// here.
		return mImplementation.onCreateView(inflater, container);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mImplementation.onCreate();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceServersList();
	}
}
