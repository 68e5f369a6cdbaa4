/*
 * Screen for changing the stored user's password. When the view is created, the user name is read
 * from the local database. The Save button reads the three fields, runs validate and, only if it
 * passes, posts them to the server. A progress dialog shows while the request runs and is
 * dismissed in both response callbacks. A reply with success 1 finishes the host activity with
 * RESULT_OK. Any other reply shows the server's message, and a parse error or connection failure
 * shows a toast, leaving the screen open for another try.
 */
package com.fenvetra.lifeline.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import org.json.JSONObject;

public class ChangePasswordFragment extends SherlockFragment implements View.OnClickListener {
    private EditText mEditTextOldPassword, mEditTextNewPassword, mEditTextConfirmNewPassword;
    private String mOldPassword, mNewPassword, mConfirmNewPassword, mUserName;
    private Button mButtonSave;
    private FragmentActivity mContext;
    /**
     * Static, so every instance of this fragment shares one HTTP client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private DialogFragment mProgressDialog;
    /**
     * Built once in onCreateView and reused by saveInfo each time a dialog is shown.
     */
    private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        mContext = getActivity();

        mEditTextOldPassword = (EditText) v.findViewById(R.id.editTextOldPassword);
        mEditTextNewPassword = (EditText) v.findViewById(R.id.editTextNewPassword);
        mEditTextConfirmNewPassword = (EditText) v.findViewById(R.id.editTextConfirmNewPassword);

        mButtonSave = (Button) v.findViewById(R.id.buttonSave);
        mButtonSave.setOnClickListener(this);

        // Needs getActivity to be non-null here. Uses the activity's support fragment manager to
        // host the dialog.
        mProgressDialogBuilder = ProgressDialogFragment.createBuilder(mContext, mContext.getSupportFragmentManager())
                .setMessage("Saving")
                .setTitle("Please wait");

        // The database is opened, read and closed at once. getUser must return a user, or reading
        // userName throws.
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        databaseHelper.open();

        User user = databaseHelper.getUser();
        mUserName = user.userName;

        databaseHelper.close();

        // Keeps the keyboard hidden when the screen opens.
        mContext.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return v;
    }

    @Override
    public void onClick(View view) {
        // The fields are read fresh on every click, so validate always sees the current text.
        mOldPassword = mEditTextOldPassword.getText().toString();
        mNewPassword = mEditTextNewPassword.getText().toString();
        mConfirmNewPassword = mEditTextConfirmNewPassword.getText().toString();

        if (validate()) {
            saveInfo();
        }
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns false. For example, new
     * "abc", confirm "abc" and old "x" fail the length check. New "abcd", confirm "abcd" and an
     * empty old password pass the match and length checks, then fail the empty-old-password check.
     */
    private boolean validate() {
        boolean isValidated = false;

        if (mNewPassword == null || mConfirmNewPassword == null || mOldPassword == null) {
            Toast.makeText(mContext, "Please enter your old password and new password", Toast.LENGTH_LONG).show();
            return isValidated;
        }

        if (mNewPassword != null || mConfirmNewPassword != null) {
            if (mNewPassword == null || mConfirmNewPassword == null) {
                Toast.makeText(mContext, "Please enter the new password twice", Toast.LENGTH_LONG).show();
                return isValidated;
            }

            if (mOldPassword == null) {
                Toast.makeText(mContext, "Please enter your old password", Toast.LENGTH_LONG).show();
                return isValidated;
            }

            if (!mNewPassword.equals(mConfirmNewPassword)) {
                Toast.makeText(mContext, "New passwords do not match", Toast.LENGTH_LONG).show();
                return isValidated;
            }

            // Requires at least four characters, so "abc" is rejected and "abcd" passes.
            if (mNewPassword.length() < 4) {
                Toast.makeText(mContext, "The password must contain four or more characters", Toast.LENGTH_LONG).show();
                return isValidated;
            }
        }

        // An empty old password is rejected here.
        if (mOldPassword == null || mOldPassword.length() <= 0) {
            Toast.makeText(mContext, "Please enter your password first", Toast.LENGTH_LONG).show();
            return isValidated;
        }

        // The user name loaded from the database must be non-empty. Otherwise a toast shows and
        // the result stays false.
        if (mUserName == null || mUserName.length() <= 0) {
            Toast.makeText(mContext, "Could not get user information", Toast.LENGTH_LONG).show();
        }

        else {
            isValidated = true;
        }

        return isValidated;
    }

    private void saveInfo() {
        // Shown before the request starts. Each callback dismisses it.
        mProgressDialog = mProgressDialogBuilder.show();
        // Starts from the shared base parameters, then adds the user name.
        final RequestParams param = ServerConstants.getBaseRequestParams();
        param.put("user_name", mUserName);

        // After validate the new password has at least four characters, so both passwords are sent
        // whenever saveInfo is reached from onClick.
        if (mNewPassword != null && mNewPassword.length() > 0) {
            param.put("new_password", mNewPassword);
            param.put("old_password", mOldPassword);
        }

        client.post("https://api.donorapp.example/json/user/change_password/", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // The dialog is dismissed before the reply is handled, whatever the outcome.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                try {
                    // A missing or non-integer "success" throws, and the catch below shows the
                    // generic toast.
                    int success = jsonResponse.getInt("success");
                    if (success == 1) {
                        Toast.makeText(mContext, "Saved", Toast.LENGTH_LONG).show();
                        mContext.setResult(Activity.RESULT_OK);
                        // Closes the host activity, so the caller sees RESULT_OK.
                        mContext.finish();
                    }

                    else {
                        Toast.makeText(mContext, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Could not update in server", Toast.LENGTH_LONG).show();
                }

                super.onSuccess(jsonResponse);
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // A failed request leaves the form filled in, so the user can press Save again.
                Toast.makeText(mContext, "Connection error", Toast.LENGTH_LONG).show();
                super.onFailure(throwable, responseString);
            }
        });
    }
}
