/*
 * Shows a splash slide and two tutorial slides in a ViewPager. The layout's sign-in button opens
 * SignInActivity for a result. When sign-in comes back with RESULT_OK, this screen passes
 * RESULT_OK on and closes; any other outcome leaves the tutorial open.
 */
package com.fenvetra.lifeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenvetra.lifeline.fragment.WelcomeFragmentSplash;
import com.fenvetra.lifeline.fragment.WelcomeFragmentTutorial;

/**
 * First-launch tutorial. Returns RESULT_OK only after the user has signed in (or up) from here.
 */
public class WelcomeActivity extends SherlockFragmentActivity {

	/**
	 * Marks the SignInActivity request so that its answer can be recognised in onActivityResult().
	 */
	private static final int REQUEST_SIGN_IN = 1;
	/**
	 * BACKGROUNDS runs parallel to DESCRIPTIONS: slide n uses entry n-1 of each, so the two arrays
	 * must keep the same length.
	 */
	private static final int[] BACKGROUNDS = {R.drawable.welcome_background_1, R.drawable.welcome_background_2};
	private static final int[] DESCRIPTIONS = {R.drawable.welcome_description_1, R.drawable.welcome_description_2};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
		pager.setAdapter(new SlideAdapter(getSupportFragmentManager()));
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled sign-in, or any other request, goes on to the superclass and leaves the
		// tutorial on screen.
		if(requestCode==REQUEST_SIGN_IN && resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onSignIn(View v){
		Intent intent = new Intent(this, SignInActivity.class);
		startActivityForResult(intent, REQUEST_SIGN_IN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving by Up sets no result, so the caller sees RESULT_CANCELED.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class SlideAdapter extends FragmentPagerAdapter {

		public SlideAdapter(FragmentManager fm){
			super(fm);
		}

		@Override
		public Fragment getItem(int pos){
			// Position 0 is the splash. Position 2, for example, gets BACKGROUNDS[1] and
			// DESCRIPTIONS[1].
			if(pos==0){
				return new WelcomeFragmentSplash();
			}
			WelcomeFragmentTutorial slide = new WelcomeFragmentTutorial();
			slide.setBackgroundImageRes(BACKGROUNDS[pos-1]);
			slide.setDescriptionImageRes(DESCRIPTIONS[pos-1]);
			return slide;
		}

		@Override
		public int getCount(){
			// One splash plus one slide per background: 2 + 1 = 3 pages.
			return BACKGROUNDS.length+1;
		}
	}
}
