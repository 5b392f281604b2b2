/*
 * Adapts a platform PreferenceFragment to a platform-independent IPreferences object. onCreate
 * builds that object through the subclass's createImplementation and registers this fragment as
 * its platform. Menu creation, menu item clicks and panel navigation are then forwarded from the
 * fragment to the object. The object calls back here for the context, the shared preferences and
 * menu inflation. Subclasses must call super.onCreate before they touch mImplementation, because
 * it stays null until then.
 */
package com.obderex.preference.honeycomb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuInflater;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.obderex.preference.IPreferences;
import com.obderex.preference.IPreferencesPlatform;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BasePreference extends PreferenceFragment implements IPreferencesPlatform {
	protected MenuInflater mMenuInflater;
	protected IPreferences mImplementation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImplementation = createImplementation();
		// Registration comes before any subclass calls mImplementation.onCreate, so the
		// implementation can already reach the context and preferences.
		mImplementation.setPreferencesPlatform(this);
		mMenuInflater = null;
	}

	public abstract IPreferences createImplementation();

	/**
	 * The host activity must be a PreferenceActivity or the cast fails. The panel opens with no
	 * result target fragment and request code 0.
	 */
	@Override
	public void startPreferencePanel(String fragment, Class clazz,
			Bundle data, int titleRes, CharSequence titleText) {
		((PreferenceActivity) getActivity()).startPreferencePanel(fragment,
				data, titleRes, titleText, null, 0);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The implementation gets the first chance. The platform handler runs only when the
		// implementation returns false.
		boolean result = mImplementation.onOptionsItemSelected(item.getItemId());
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	// The inflater is only valid while the implementation builds its menu
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu,
			android.view.MenuInflater inflater) {
		mMenuInflater = inflater;
		// The implementation works on the ActionBarSherlock Menu type, so the platform menu is
		// wrapped here and unwrapped again in inflate.
		mImplementation.onCreateOptionsMenu(new MenuWrapper(menu));
		mMenuInflater = null;
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public void inflate(int menuRes, com.actionbarsherlock.view.Menu menu) {
		// Works only when called from inside the implementation's onCreateOptionsMenu. Outside
		// that call mMenuInflater is null, and the menu must be the MenuWrapper built there.
		mMenuInflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return getPreferenceManager().getSharedPreferences();
	}
}
