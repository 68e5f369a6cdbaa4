/*
 * Shows a one-button alert naming a Google Play services error code. showErrorDialog() puts the
 * code in the fragment's arguments, and onCreateDialog() reads it back.
 */
package com.fenvetra.lifeline.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Tells the user that Google Play services could not connect, naming the error code.
 */
public class ErrorDialogFragment extends DialogFragment {

	private static final String ARG_ERROR_CODE = "error_code";

	public static void showErrorDialog(FragmentActivity activity, int errorCode) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ERROR_CODE, errorCode);
		// Passing the code as an argument rather than a field keeps it when the fragment manager
		// recreates the dialog, for example after rotation.
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), "ErrorDialogFragment");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int errorCode = getArguments().getInt(ARG_ERROR_CODE);
		// The OK button has no listener, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle("Google Play services")
				.setMessage("Could not connect to Google Play services (error code " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
