/*
 * Shows one welcome slide: a background image and a description image, set by resource id, with
 * the description animated in when the view is created. Ids given through the setters are written
 * to the saved state and read back when the fragment is recreated.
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

/**
 * One welcome slide. Its images come from the two setters, and are kept in the saved state when the
 * fragment is recreated.
 */
public class WelcomeFragmentTutorial extends SherlockFragment {
	private int mBackgroundImageRes;
	private int mDescriptionImageRes;
	private ImageView mDescription;
	private ImageView mBackground;
	private FragmentActivity mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View v = inflater.inflate(R.layout.fragment_welcome_slide, container, false);
		
		mDescription = (ImageView) v.findViewById(R.id.imageViewDescription);
		mBackground = (ImageView) v.findViewById(R.id.imageViewBackground);
		
		// Saved values replace whatever the setters gave, so a recreated fragment shows the same
		// images.
		if (b != null) {
			mBackgroundImageRes = b.getInt("background_image_res");
			mDescriptionImageRes = b.getInt("description_image_res");
		}
		// The ids are applied only here, so the setters must be called before the view is created.
		mBackground.setImageResource(mBackgroundImageRes);
		mDescription.setImageResource(mDescriptionImageRes);
		
		mContext = getActivity();
		
		Animation howItWorks = AnimationUtils.loadAnimation(mContext, R.anim.how_it_works);
		mDescription.startAnimation(howItWorks);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateView.
		outState.putInt("background_image_res", mBackgroundImageRes);
		outState.putInt("description_image_res", mDescriptionImageRes);
	}
	
	public void setBackgroundImageRes(int res) {
		mBackgroundImageRes = res;
	}
	
	public void setDescriptionImageRes(int res) {
		mDescriptionImageRes = res;
	}
}
