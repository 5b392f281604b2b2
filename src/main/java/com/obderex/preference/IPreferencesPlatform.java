package com.obderex.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.view.Menu;

/**
 * Host services an IPreferences implementation depends on: arguments, context, menu inflation,
 * shared preferences, preference lookup and opening sub-panels; BasePreferenceActivity provides
 * them from an activity.
 */
public interface IPreferencesPlatform {
	void startPreferencePanel(String className, Class clazz, Bundle args, int titleRes, CharSequence title);

	Bundle getArguments();

	Context getContext();

	void inflate(int resId, Menu menu);

	SharedPreferences getSharedPreferences();

	Preference findPreference(CharSequence name);
}
