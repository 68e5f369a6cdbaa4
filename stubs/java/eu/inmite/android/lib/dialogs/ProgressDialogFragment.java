package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

// Stands in for the dialog library's progress dialog; cancelling it reaches the activity's ISimpleDialogCancelListener.
public class ProgressDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new ProgressDialogBuilder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getString(ARG_TITLE));
		dialog.setMessage(getArguments().getString(ARG_MESSAGE));
		dialog.setIndeterminate(true);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Only the activity is asked; the real library first tries the target fragment as the
		// cancel listener.
		if (getActivity() instanceof ISimpleDialogCancelListener) {
			((ISimpleDialogCancelListener) getActivity()).onCancelled(getArguments().getInt(BaseDialogBuilder.ARG_REQUEST_CODE));
		}
	}

	public static class ProgressDialogBuilder extends BaseDialogBuilder {

		ProgressDialogBuilder(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		public ProgressDialogBuilder setTitle(String title) {
			mArgs.putString(ARG_TITLE, title);
			return this;
		}

		public ProgressDialogBuilder setMessage(String message) {
			mArgs.putString(ARG_MESSAGE, message);
			return this;
		}

		@Override
		protected DialogFragment createFragment() {
			return new ProgressDialogFragment();
		}
	}
}
