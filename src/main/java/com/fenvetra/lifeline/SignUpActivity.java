/*
 * Wraps the sign-up form in an activity with an Up arrow and EasyTracker start and stop reporting.
 * The form's own logic lives in the fragment.
 */
package com.fenvetra.lifeline;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenvetra.lifeline.fragment.SignUpFragment;

/**
 * Hosts SignUpFragment, which sets RESULT_OK and finishes once the user is registered. The
 * onClick handlers named in fragment_signup land here and are passed on to the fragment.
 */
public class SignUpActivity extends SherlockFragmentActivity {

	private SignUpFragment mSignUpFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is declared in activity_sign_up, so it can only be looked up after
		// setContentView(). Without R.id.fragmentSignUp this would be null, and each handler below
		// would throw.
		mSignUpFragment = (SignUpFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentSignUp);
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

	/**
	 * Each handler passes the clicked view on unchanged and adds no logic of its own.
	 */
	public void btnClick(View v){
		mSignUpFragment.btnClick(v);
	}

	public void tryAgain(View v){
		mSignUpFragment.tryAgain(v);
	}

	public void lastBloodDonationClick(View v){
		mSignUpFragment.lastBloodDonationClick(v);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
