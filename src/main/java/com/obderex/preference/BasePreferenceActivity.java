/*
 * Adapts an ActionBarSherlock preference activity to IPreferencesPlatform, so that an IPreferences
 * implementation chosen by the subclass drives the screen. onCreate creates the implementation and
 * hands it this activity. Menu selections go to the implementation first and reach the superclass
 * only when it declines. Arguments come from the launching intent's extras, and sub-panels open as
 * new activities.
 */
package com.obderex.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class BasePreferenceActivity extends SherlockPreferenceActivity implements IPreferencesPlatform {
	protected IPreferences mImplementation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mImplementation stays null until this runs, so the other methods rely on onCreate having
		// run first.
		mImplementation = this.createImplementation();
		mImplementation.setPreferencesPlatform(this);
	}

	public abstract IPreferences createImplementation();

	@Override
	public void startPreferencePanel(String fragmentClass, Class clazz, Bundle args, int titleRes, CharSequence title) {
		// Only clazz and args are used; the panel opens as activity clazz, with args as its
		// extras.
		Intent intent = new Intent(this.getApplicationContext(), clazz);
		intent.putExtras(args);
		startActivity(intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = mImplementation.onOptionsItemSelected(item.getItemId());
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	@Override
	public Bundle getArguments() {
		// Returns null when the intent carries no extras.
		return this.getIntent().getExtras();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void inflate(int menuRes, Menu menu) {
		this.getSupportMenuInflater().inflate(menuRes, menu);		
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
}
