/*
 * Builds its preference screen from R.xml.preferences, adds an Up arrow and reports start and stop
 * to EasyTracker; the preference framework saves each change as it is made.
 */
package com.fenvetra.lifeline;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Edits the push preferences in the default SharedPreferences, where GCMIntentService reads them.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, which is why the warning is
	 * suppressed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes the settings; changes are already saved, so nothing has to be written here.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
