/*
 * Shows the splash slide of the welcome screens, with the logo and the swipe hint running their
 * own animations. Both animations start in onResume, so they play again each time the fragment
 * resumes.
 */
package com.fenvetra.lifeline.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenvetra.lifeline.R;

public class WelcomeFragmentSplash extends SherlockFragment {
	private ImageView mLogo;
	private FragmentActivity mContext;
	private ImageView mImageViewRightSwipe;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View v = inflater.inflate(R.layout.fragment_welcome_splash, container, false);
		
		//Initializing variables
		mLogo = (ImageView) v.findViewById(R.id.imageViewLogo);
		mContext = getActivity();
		
		//Swipe variables
		mImageViewRightSwipe = (ImageView) v.findViewById(R.id.imageViewRightSwipe);
		return v;
	}
	
	@Override
	public void onResume() {
		// The animations are loaded again and restarted here rather than in onCreateView, so they
		// replay every time the fragment comes back to the front.
		Animation splash = AnimationUtils.loadAnimation(mContext, R.anim.splash);
		mLogo.startAnimation(splash);
		
		Animation welcomeTutorial = AnimationUtils.loadAnimation(mContext, R.anim.welcome_tutorial);
		mImageViewRightSwipe.startAnimation(welcomeTutorial);
		
		super.onResume();
	}
}
