/*
 * Main settings menu. It loads the prefs XML and sets six entries so that each opens its own
 * screen: servers, channels, IRC, options, nick and network. It also reports the activity's start
 * and stop to Google Analytics.
 */
package com.obderex.preference.gingerbread;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.obderex.R;

public class Preferences extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the findPreference calls below. Each key must be defined in this XML;
		// otherwise findPreference returns null and the chained setOnPreferenceClickListener
		// throws.
		addPreferencesFromResource(R.xml.prefs);

		findPreference("screenServeurs").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Preferences.this,
								PrefServersList.class));
						// True marks the click as consumed, so no default handling follows; every
						// listener here does the same.
						return true;
					}
				});

		findPreference("screenSalons").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Preferences.this,
								PrefChannelsList.class));
						return true;
					}
				});

		findPreference("screenIRC").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Preferences.this,
								PrefIRC.class));
						return true;
					}
				});

		findPreference("screenOptions").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Preferences.this,
								PrefSettings.class));
						return true;
					}
				});

		findPreference("screenPseudo").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Preferences.this,
								PrefNick.class));
						return true;
					}
				});

		findPreference("networkPreference").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Each entry starts a fresh activity from this context, so the back button
						// returns here.
						startActivity(new Intent(Preferences.this,
								PrefNetwork.class));
						return true;
					}
				});

	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop, so each visible period is reported as one
		// start and one stop.
		GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Called after super.onStop, which mirrors onStart's order.
		GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);
	}

}
