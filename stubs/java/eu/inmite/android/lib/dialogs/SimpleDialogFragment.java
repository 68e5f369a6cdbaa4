package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

// Stands in for the dialog library's two-button dialog; its buttons reach the activity's ISimpleDialogListener.
public class SimpleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_BUTTON = "positive_button";
	private static final String ARG_NEGATIVE_BUTTON = "negative_button";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE))
				.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON), this)
				.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON), this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the activity is asked; the real library first tries the target fragment as the
		// listener, then the activity.
		if (getActivity() instanceof ISimpleDialogListener) {
			ISimpleDialogListener listener = (ISimpleDialogListener) getActivity();
			int requestCode = getArguments().getInt(BaseDialogBuilder.ARG_REQUEST_CODE);
			if (which == DialogInterface.BUTTON_POSITIVE) {
				listener.onPositiveButtonClicked(requestCode);
			} else {
				listener.onNegativeButtonClicked(requestCode);
			}
		}
		dismiss();
	}

	public static class SimpleDialogBuilder extends BaseDialogBuilder {

		SimpleDialogBuilder(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		public SimpleDialogBuilder setTitle(String title) {
			mArgs.putString(ARG_TITLE, title);
			return this;
		}

		public SimpleDialogBuilder setMessage(String message) {
			mArgs.putString(ARG_MESSAGE, message);
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(String text) {
			mArgs.putString(ARG_POSITIVE_BUTTON, text);
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(String text) {
			mArgs.putString(ARG_NEGATIVE_BUTTON, text);
			return this;
		}

		@Override
		protected DialogFragment createFragment() {
			return new SimpleDialogFragment();
		}
	}
}
