/*
 * Prepares the general settings screen. It gives the log path preference the logger's default
 * directory and posts an EventBus event when the font size or list padding actually changes. It
 * also resets the don't-ask-me cache on click and fills the theme list from what the theme
 * utilities report. The events carry the new value to any EventBus subscriber at the moment of
 * change.
 */
package com.obderex.preference.implementation;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.events.PaddingChangedEvent;
import com.obderex.events.TextSizeChangedEvent;
import com.obderex.logs.Logger;
import com.obderex.theme.Utilities;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class PreferenceSettings extends Preferences {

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
        final Preference logPathPreference = findPreference("pref_log_path");
        logPathPreference.setDefaultValue(Logger.getDefaultLoggingRoot().getAbsolutePath());

        // The text is written only when no value is stored yet, so a path the user already chose
        // is left untouched.
        if (!mPlatformImplementation.getSharedPreferences().contains("pref_log_path")) {
            ((EditTextPreference) logPathPreference).setText(Logger.getDefaultLoggingRoot().getAbsolutePath());
        }

        Preference textSize = findPreference("pref_fontsize");
        textSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The stored value is still the old one while this listener runs, so the
                // comparison avoids posting when the same size is re-entered. 13.0f is used if
                // nothing was saved.
                Float oldValue = preference.getSharedPreferences().getFloat("pref_fontsize", 13.0f);
                // The cast assumes this preference delivers a Float; any other type would throw
                // ClassCastException.
                Float newValue = (Float) o;
                if (!newValue.equals(oldValue)) {
                    EventBus.getDefault().post(new TextSizeChangedEvent(newValue));
                }
                return true;
            }
        });
        Preference listPadding = findPreference("list_padding");
        listPadding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Integer newValue = (Integer) o;
                // Same comparison as for the font size, with 6 as the padding when nothing is
                // stored.
                Integer oldValue = preference.getSharedPreferences().getInt("list_padding", 6);
                if (!newValue.equals(oldValue)) {
                    EventBus.getDefault().post(new PaddingChangedEvent(newValue));
                }
                return true;
            }
        });
        Preference resetDontAskMeCache = findPreference("reset_dam_cache");
        resetDontAskMeCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                com.obderex.utils.Utilities.resetDontAskMeCache();
                Toast.makeText(preference.getContext(), R.string.dont_show_that_again_reset, Toast.LENGTH_LONG).show();
                // Returning false marks the click as not handled by this listener, so the
                // preference's own click handling still runs.
                return false;
            }
        });
        ListPreference stringListPreference = (ListPreference) findPreference("theme");
        List<Utilities.Theme> themes = Utilities.getThemes(mPlatformImplementation.getContext());
        CharSequence entries[] = new CharSequence[themes.size()];
        CharSequence entryValues[] = new CharSequence[themes.size()];
        int index = 0;
        // entries and entryValues are filled in step, so position i shows the displayName of the
        // same theme whose name it stores.
        for (Utilities.Theme theme : themes) {
            entries[index] = theme.displayName;
            entryValues[index++] = theme.name;
        }

        stringListPreference.setDefaultValue("classic");
        stringListPreference.setEntries(entries);
        stringListPreference.setEntryValues(entryValues);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        return false;
    }
}
