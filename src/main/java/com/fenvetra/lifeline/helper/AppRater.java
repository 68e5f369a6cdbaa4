/*
 * Keeps a launch count and a stop flag in the private apprater preferences. Each app_launched()
 * call adds to the count, and from the fifth launch on it shows a rating dialog tagged with
 * HomeActivity.REQUEST_RATE_NOW. Either answer sets the flag, after which launches are neither
 * counted nor prompted.
 */
package com.fenvetra.lifeline.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.fenvetra.lifeline.HomeActivity;
import com.fenvetra.lifeline.R;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * Counts app launches and, from the LAUNCHES_UNTIL_PROMPT-th on, asks for a rating until the user
 * answers the prompt. The activity passes the prompt's buttons back to onPositiveButtonClicked()
 * and onNegativeButtonClicked().
 */
public class AppRater {

	private static final String PREFS_NAME = "apprater";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	private FragmentActivity mActivity;
	private SharedPreferences mPrefs;

	public AppRater(FragmentActivity activity) {
		mActivity = activity;
		mPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void app_launched() {
		if (mPrefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}
		// The count is committed before the check. Launches one to four only count; the fifth and
		// every later launch show the dialog until an answer sets the flag.
		int launchCount = mPrefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
		mPrefs.edit().putInt(KEY_LAUNCH_COUNT, launchCount).commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
			String appName = mActivity.getString(R.string.app_name);
			// The request code lets the host tell this dialog's button callbacks apart from those
			// of other dialogs.
			SimpleDialogFragment.createBuilder(mActivity, mActivity.getSupportFragmentManager())
					.setTitle("Rate " + appName)
					.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
					.setPositiveButtonText("Rate Now")
					.setNegativeButtonText("Not Now")
					.setRequestCode(HomeActivity.REQUEST_RATE_NOW)
					.show();
		}
	}

	public void onPositiveButtonClicked() {
		// The flag is committed before the store opens, so a Rate Now answer is remembered even if
		// opening the store fails.
		stopAsking();
		rateNow();
	}

	public void onNegativeButtonClicked() {
		stopAsking();
	}

	/**
	 * Opens the app's page in the store.
	 */
	public void rateNow() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
		mActivity.startActivity(intent);
	}

	private void stopAsking() {
		mPrefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
	}
}
