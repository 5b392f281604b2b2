/*
 * Shows a list of servers with a view built wholly by the implementation. onResume calls update so
 * the list is refreshed on each return. It never calls setHasOptionsMenu, so Android does not call
 * the fragment's menu callbacks and nothing is forwarded to the implementation's menu methods.
 */
package com.obderex.preference.honeycomb;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obderex.preference.IPreferences;
import com.obderex.preference.implementation.PreferenceListOfServersForChannelsList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceListOfServersForChannelsListFragment extends BasePreference {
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
		mImplementation.onCreate();
	}

	@Override
	public IPreferences createImplementation() {
		return new PreferenceListOfServersForChannelsList();
	}
}
