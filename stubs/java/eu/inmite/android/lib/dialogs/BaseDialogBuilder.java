/*
 * Arguments gather in a Bundle, request code defaulting to -42; show() copies them onto the
 * subclass's fragment.
 */
package eu.inmite.android.lib.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

// Stands in for the dialog library's shared builder: collects the dialog's arguments and shows it.
public abstract class BaseDialogBuilder {

	static final String ARG_REQUEST_CODE = "request_code";
	static final int DEFAULT_REQUEST_CODE = -42;

	protected final Bundle mArgs = new Bundle();
	private final FragmentManager mFragmentManager;

	protected BaseDialogBuilder(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
		mArgs.putInt(ARG_REQUEST_CODE, DEFAULT_REQUEST_CODE);
	}

	public BaseDialogBuilder setRequestCode(int requestCode) {
		mArgs.putInt(ARG_REQUEST_CODE, requestCode);
		return this;
	}

	protected abstract DialogFragment createFragment();

	public DialogFragment show() {
		DialogFragment fragment = createFragment();
		fragment.setArguments(new Bundle(mArgs));
		fragment.show(mFragmentManager, fragment.getClass().getName());
		return fragment;
	}
}
