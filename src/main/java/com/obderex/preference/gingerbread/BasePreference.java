/*
 * Runs a preference screen inside an action-bar activity by handing its logic to an IPreferences
 * object and acting as that object's platform. onCreate builds the object with
 * createImplementation and registers this activity with it, so subclasses must call super.onCreate
 * before using mImplementation. Menu clicks reach the object first. Panel requests become plain
 * activity launches, and arguments are read back from the launching intent's extras.
 */
package com.obderex.preference.gingerbread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obderex.preference.IPreferences;
import com.obderex.preference.IPreferencesPlatform;

public abstract class BasePreference extends SherlockActivity implements IPreferencesPlatform {

	/**
	 * Null until onCreate runs.
	 */
	protected IPreferences mImplementation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImplementation = createImplementation();
		mImplementation.setPreferencesPlatform(this);
	}

	public abstract IPreferences createImplementation();

	@Override
	public void startPreferencePanel(String fragmentClass, Class aClass, Bundle args,
			int title, CharSequence titleText) {
		
		// Only the target class is used; the fragment name and both titles are not read, and args
		// travel as extras that getArguments returns in the new screen.
		Intent i = new Intent(getApplicationContext(), aClass);
		if(args != null)
			i.putExtras(args);

		startActivity(i);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = mImplementation.onOptionsItemSelected(item.getItemId());
		// False means the implementation did not take the id, so default action-bar handling
		// decides.
		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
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
		// Answers null for any key; screens on this base set their content from a view rather than
		// from preference XML.
		return null;
	}

	@Override
	public void inflate(int menu, Menu m) {
		getSupportMenuInflater().inflate(menu, m);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

}
