package eu.inmite.android.lib.dialogs;

// Stands in for the dialog library's cancel listener, implemented by the activity that shows the dialog.
public interface ISimpleDialogCancelListener {

	void onCancelled(int requestCode);
}
