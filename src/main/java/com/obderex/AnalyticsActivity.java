package com.obderex;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Base of the main activity: visits are reported to Google Analytics, as the preference screens
 * do.
 */
public class AnalyticsActivity extends SherlockFragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so each visit is counted once.
		GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the visit that onStart opened. Without it the visit is never ended.
		GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);
	}
}
