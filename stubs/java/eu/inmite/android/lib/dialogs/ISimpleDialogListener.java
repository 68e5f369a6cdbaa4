package eu.inmite.android.lib.dialogs;

// Stands in for the dialog library's button listener, implemented by the activity that shows a SimpleDialogFragment.
public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
