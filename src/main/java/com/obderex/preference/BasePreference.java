/*
 * Runs a preference screen as a plain Activity and hands the real work to an IPreferences object
 * that each subclass supplies through createImplementation. onCreate builds that object and passes
 * this activity to it as its platform. Subclasses must therefore call super.onCreate before they
 * use mImplementation.
 */
package com.obderex.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

/**
 * This class is a interface between Android SDK and our implementation.
 * The real implementation lives in IPreferences classes.
 */
public abstract class BasePreference extends Activity implements IPreferencesPlatform {

	protected IPreferences mImplementation;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		mImplementation = createImplementation();
		mImplementation.setPreferencesPlatform(this);
	}
	
	abstract public IPreferences createImplementation();

	@Override
	public void startPreferencePanel(String fragmentClass, Class<?> klass, Bundle args,
			int titleRes, CharSequence titleText) {
		// A panel opens as a separate activity of the given class. Its arguments travel as intent
		// extras, and getArguments reads them back on the other side.
		Intent i = new Intent(getApplicationContext(), klass);
		if (args != null)
			i.putExtras(args);
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = mImplementation.onOptionsItemSelected(item.getItemId());
		// Menu items the implementation does not handle fall back to the default Activity
		// handling.
		if (ret == false) return super.onOptionsItemSelected(item);
		return ret;
	}
	
	@Override
	public Bundle getArguments() {
		return getIntent().getExtras();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public Preference findPreference(CharSequence key) {
		// This activity holds no preference hierarchy, so every lookup returns null.
		return null;
	}
}
