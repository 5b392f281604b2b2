/*
 * Loads the main preference screen from XML and attaches a listener to each key. Nickname fields
 * are checked for emptiness and validity, and other text fields are checked only for emptiness.
 * Changes to font size and padding are pushed to the running app at once. The server and channel
 * entries open their own activities, and some subscreens report page views when a tracker exists.
 * The two static helpers store booleans as "1" and "0" strings.
 */
package com.obderex.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.User;
import com.obderex.listener.NotEmptyListener;
import com.obderex.logs.Logger;
import com.obderex.utils.Utilities;

public class Preferences extends PreferenceActivity {
	/**
	 * Any string other than "0" and "" counts as true, so "1" and "yes" both give true. A null
	 * argument throws a NullPointerException.
	 */
	public static boolean stringToBool(final String i) {
		return !i.equals("0") && !i.equals("");
	}

	/**
	 * Produces only "1" or "0", and stringToBool maps both back to the original boolean.
	 */
	public static String boolToString(final boolean i) {
		return i ? "1" : "0";
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		if (ObdeRex.tracker != null)
			ObdeRex.tracker.trackPageView("/Preferences");

		addPreferencesFromResource(R.xml.prefs);

		final NotEmptyListener nonVide = new NotEmptyListener();
		final ValidNickListener validNick = new ValidNickListener();

		findPreference("preference_pseudo_pseudo").setOnPreferenceChangeListener(validNick);
		findPreference("preference_pseudo_altern").setOnPreferenceChangeListener(validNick);
		findPreference("preference_pseudo_identd").setOnPreferenceChangeListener(nonVide);
		findPreference("preference_pseudo_realname").setOnPreferenceChangeListener(nonVide);
		findPreference("preference_irc_depart").setOnPreferenceChangeListener(nonVide);
		findPreference("pref_log_path").setDefaultValue(Logger.getDefaultLoggingRoot().getAbsolutePath());

		// If no log path has been stored yet, the default path is written into the edit field,
		// which also saves it.
		if (getPreferenceManager().getSharedPreferences().contains("pref_log_path") == false)
			((EditTextPreference) findPreference("pref_log_path")).setText(Logger.getDefaultLoggingRoot().getAbsolutePath());

		findPreference("pref_fontsize").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The new value must be a Float, or the cast throws. It is compared with the
				// stored size, which defaults to 13.0. Only a real change is pushed to a running
				// app, and returning true lets the new value be saved.
				final Float currentFontSize = preference.getSharedPreferences().getFloat("pref_fontsize", 13.0F);
				final Float fontSize = (Float) newValue;

				if (!fontSize.equals(currentFontSize) && ObdeRex.getInstance() != null)
					ObdeRex.getInstance().setGlobalTextSize(fontSize);

				return true;
			}
		});

		findPreference("list_padding").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The same pattern as font size, with an Integer value and a stored default of 6.
				final Integer padding = (Integer) newValue;
				final Integer currentPadding = preference.getSharedPreferences().getInt("list_padding", 6);

				if (!padding.equals(currentPadding) && ObdeRex.getInstance() != null)
					ObdeRex.getInstance().setGlobalPadding(padding);

				return true;
			}
		});

		findPreference("screenServeurs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				startActivity(new Intent(Preferences.this, PrefServersList.class));
				return true;
			}
		});
		findPreference("screenSalons").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				startActivity(new Intent(Preferences.this, PrefChannelsList.class));
				return true;
			}
		});
		findPreference("screenIRC").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Returning false leaves the click unhandled, so the default handling still opens
				// the nested screen.
				if (ObdeRex.tracker != null)
					ObdeRex.tracker.trackPageView("/Preferences/IRC");
				return false;
			}
		});
		findPreference("screenOptions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				if (ObdeRex.tracker != null)
					ObdeRex.tracker.trackPageView("/Preferences/Options");
				return false;
			}
		});
		findPreference("screenPseudo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				if (ObdeRex.tracker != null)
					ObdeRex.tracker.trackPageView("/Preferences/Nickname");
				return false;
			}
		});

		findPreference("reset_dam_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Clears the cache behind Utilities.resetDontAskMeCache and confirms this with a
				// long toast.
				Utilities.resetDontAskMeCache();
				Toast.makeText(preference.getContext(), R.string.dam_cache_reset, Toast.LENGTH_LONG).show();
				return false;
			}
		});
	}

	/**
	 * Rejects an empty or invalid nickname with a short toast explaining why. Returning false
	 * keeps the previous value stored.
	 */
	private class ValidNickListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			boolean allow = false;
			// The value is checked through toString, so any object type is accepted, but a null
			// value throws.
			final String input = newValue.toString();

			if (!Utilities.stringIsNotEmpty(input))
				showToast(preference.getContext(), preference.getContext().getString(R.string.non_vide));
			else if (!User.isValidUserName(input))
				showToast(preference.getContext(), preference.getContext().getString(R.string.invalid_nickname));
			else
				allow = true;

			return allow;
		}

		private void showToast(final Context context, final String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
