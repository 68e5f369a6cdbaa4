package com.fenvetra.lifeline.helper;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.fenvetra.lifeline.fragment.ErrorDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Utils {

	/**
	 * Fonts 1 to 4: regular, bold, light, and bold condensed, all from the system's sans-serif
	 * family.
	 */
	private static final String[] FONT_FAMILIES = { "sans-serif", "sans-serif", "sans-serif-light", "sans-serif-condensed" };
	private static final int[] FONT_STYLES = { Typeface.NORMAL, Typeface.BOLD, Typeface.NORMAL, Typeface.BOLD };

	/**
	 * Sets font 1 to 4 on a text view, or on every text view inside a view group.
	 */
	public static void setFont(Context context, View view, int font) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(context, group.getChildAt(i), font);
			}
		}
		else if (view instanceof TextView) {
			((TextView) view).setTypeface(Typeface.create(FONT_FAMILIES[font - 1], FONT_STYLES[font - 1]));
		}
	}

	/**
	 * Re-applies repeat tiling to a bitmap background, which older Android versions can lose.
	 */
	public static void fixBackgroundRepeat(View view) {
		Drawable background = view.getBackground();
		if (background instanceof BitmapDrawable) {
			BitmapDrawable bitmap = (BitmapDrawable) background;
			bitmap.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * An endless turn about the view's centre, one turn a second, for the loading images.
	 */
	public static Animation getRotateAnimation(Animation.AnimationListener listener, long startOffset) {
		RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setStartOffset(startOffset);
		rotate.setAnimationListener(listener);
		return rotate;
	}

	/**
	 * Whether Google Play services is available; if not, an activity shows the error dialog.
	 */
	public static boolean servicesConnected(Context context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		if (context instanceof FragmentActivity) {
			ErrorDialogFragment.showErrorDialog((FragmentActivity) context, resultCode);
		}
		return false;
	}

	/**
	 * Whether the GPS or the network location provider is on.
	 */
	public static boolean checkLocationProviderEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Letters, digits, underscores and hyphens only.
	 */
	public static boolean isUserNameValid(String userName) {
		return userName.matches("[A-Za-z0-9_-]+");
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
