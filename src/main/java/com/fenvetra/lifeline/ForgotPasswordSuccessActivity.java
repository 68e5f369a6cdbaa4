/*
 * Shows the recovery confirmation with an Up arrow; the layout's button calls onDone(), and
 * onStart()/onStop() report the screen to EasyTracker analytics.
 */
package com.fenvetra.lifeline;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Tells the user the password was recovered. ForgotPasswordActivity closes as soon as this does.
 */
public class ForgotPasswordSuccessActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_success);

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

	public void onDone(View v){
		// The result is set before finish() so that the opening activity receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Leaving by the Up arrow sets no result, so the caller sees RESULT_CANCELED.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
