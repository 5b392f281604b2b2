/*
 * Attaches a NotEmptyListener to the "preference_irc_depart" preference so edits to that value go
 * through its check. Every other hook is empty, and onCreateView returns null, so this screen
 * builds no custom view of its own.
 */
package com.obderex.preference.implementation;

import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.obderex.listener.NotEmptyListener;

public final class PreferenceIRC extends Preferences {

    @Override
    public void update() {
    }

    @Override
    public void save() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onCreate() {
        final NotEmptyListener listener = new NotEmptyListener();
        Preference message = findPreference("preference_irc_depart");
        message.setOnPreferenceChangeListener(listener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        return false;
    }
}
