package com.obderex.preference;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;

/**
 * The logic of a preference screen, kept apart from its host: the host passes itself through
 * setPreferencesPlatform, then forwards lifecycle, menu and view calls.
 */
public interface IPreferences {

	void setPreferencesPlatform(IPreferencesPlatform platform);

	void onCreate();

	void update();

	void save();

	void onCreateOptionsMenu(Menu menu);

	View onCreateView(LayoutInflater inflater, ViewGroup container);

	/**
	 * Returns false when the item is not handled, so the host falls back to its own handling.
	 */
	boolean onOptionsItemSelected(int itemId);

}
