/*
 * Top-level preference activity that builds its header list from preference_headers and opens the
 * fragments in this package. It reports its visible lifetime to Google Analytics from onStart and
 * onStop. It also limits which fragment class names it will load.
 */
package com.obderex.preference.honeycomb;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.PreferenceActivity;

import com.obderex.R;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesHC extends PreferenceActivity {
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so Analytics sees each visible period of this
		// activity.
		GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);
	}
	
	// Only the app's own preference fragments may be loaded
	@Override
    protected boolean isValidFragment(String fragmentName) {
		// Matches the exact fully qualified class name, and a null name gives false. A fragment
		// added to a header or opened through startPreferencePanel must also be listed here, or
		// the activity rejects it.
		return PreferenceAddChannelFragment.class.getName().equals(fragmentName) ||
		PreferenceAddServerFragment.class.getName().equals(fragmentName) ||
		PreferenceChannelsListPerServerFragment.class.getName().equals(fragmentName) ||
		PreferenceIRCFragment.class.getName().equals(fragmentName) ||
		PreferenceListOfServersForChannelsListFragment.class.getName().equals(fragmentName) ||
		PreferenceNetworkFragment.class.getName().equals(fragmentName) ||
		PreferenceNickFragment.class.getName().equals(fragmentName) ||
		PreferenceSettingsFragment.class.getName().equals(fragmentName) ||
		PreferenceServersListFragment.class.getName().equals(fragmentName);
	}
}
