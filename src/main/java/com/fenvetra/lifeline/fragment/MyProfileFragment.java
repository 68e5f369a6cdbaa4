/*
 * Profile editing screen. On creation it reads the user name from the local database and fetches
 * the full profile from the server. The fetched name, phone and last donation date are written
 * back to the local database and then fill the form. The date button opens a date picker whose
 * choice is kept in mLastDonationDate. Save validates the name and contact number and posts them,
 * with the date if one is set. One progress dialog builder serves both requests, with its message
 * switched before each show. A failed or unparsable load closes the host activity, and a
 * successful save closes it with RESULT_OK.
 */
package com.fenvetra.lifeline.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import java.util.Calendar;

import org.json.JSONObject;

public class MyProfileFragment extends SherlockFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private EditText mEditTextFullName, mEditTextContact;
    private String mFullName, mContactNumber, mUserName;
    /**
     * Null until the server returns a date or the user picks one. saveInfo leaves the date out
     * while it is null.
     */
    private Calendar mLastDonationDate;
    private Button mButtonDonationDate, mButtonSave;
    private FragmentActivity mContext;
    private DialogFragment mProgressDialog;
    /**
     * Static, so every instance of this fragment shares one HTTP client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_profile, container, false);

        mContext = getActivity();

        mEditTextFullName = (EditText) v.findViewById(R.id.editTextFullName);
        mEditTextContact = (EditText) v.findViewById(R.id.editTextContactNumber);
        mButtonDonationDate = (Button) v.findViewById(R.id.buttonLastDonation);
        mButtonSave = (Button) v.findViewById(R.id.buttonSave);

        mButtonSave.setOnClickListener(this);
        mButtonDonationDate.setOnClickListener(this);

        mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must exist before getInfo runs, because getInfo shows a dialog from it.
        mProgressDialogBuilder = ProgressDialogFragment.createBuilder(mContext, mContext.getSupportFragmentManager())
                .setMessage("Loading profile")
                .setTitle("Please wait");

        // Called last, because its response callback writes into the views found above.
        getInfo();

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view == mButtonSave) {
            mFullName = mEditTextFullName.getText().toString();
            mContactNumber = mEditTextContact.getText().toString();

            if (validate()) {
                saveInfo();
            }
        }

        else if (view == mButtonDonationDate) {
            Calendar date;
            date = Calendar.getInstance();
            // The picker starts at today, or at a copy of the saved date, so mLastDonationDate is
            // changed only in onDateSet.
            if (mLastDonationDate != null) {
                date = (Calendar) mLastDonationDate.clone();
            }
            // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects, so no
            // adjustment is needed.
            DatePickerDialog dateDialog = new DatePickerDialog(mContext, this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            dateDialog.show();
        }
    }

    /**
     * The name must be non-empty, and the contact must be 11 or 14 characters long. A 10-character
     * number or an empty field fails the second check, and an 11-character one passes.
     */
    private boolean validate() {
        boolean isValidated = false;

        if (mFullName == null || mFullName.length() <= 0) {
            Toast.makeText(mContext, "Please enter your full name", Toast.LENGTH_LONG).show();
        }

        else if (mContactNumber != null && mContactNumber.length() != 11 && mContactNumber.length() != 14) {
            Toast.makeText(mContext, "Contact number must contain 11 or 14 digits", Toast.LENGTH_LONG).show();
        }

        else {
            isValidated = true;
        }

        return isValidated;
    }

    private void getInfo() {
        // The message is reset because saveInfo switches the shared builder to "Saving".
        mProgressDialogBuilder.setMessage("Loading profile");
        mProgressDialog = mProgressDialogBuilder.show();

        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        databaseHelper.open();

        // getUser must return a user, or reading userName below throws.
        User user = databaseHelper.getUser();

        databaseHelper.close();

        // Set before the request, so a save can name the user even if the load fails to parse.
        mUserName = user.userName;

        RequestParams param = ServerConstants.getBaseRequestParams();
        param.put("user_name", user.userName);

        client.post("https://api.donorapp.example/json/user/get", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                try {
                    // Any missing key makes getJSONObject or getString throw. The catch then shows
                    // a toast and closes the screen.
                    JSONObject jsonUser = jsonResponse.getJSONObject("data");

                    User user = new User();
                    user.userName = jsonUser.getString("user_name");
                    user.password = jsonUser.getString("password");
                    user.location = jsonUser.getString("location");
                    user.phone = jsonUser.getString("phone");
                    user.fullName = jsonUser.getString("full_name");
                    user.bloodType = new BloodType(jsonUser.getString("blood_type"));
                    user.gender = new User.Gender(jsonUser.getString("gender"));
                    user.district = jsonUser.getString("district");

                    if (jsonUser.getString("last_donation_date") != null) {
                        user.setDonationDate(jsonUser.getString("last_donation_date"));
                    }
                    DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
                    databaseHelper.open();

                    // The local database is updated with the server's values before the form is
                    // filled.
                    databaseHelper.updateUser(user.fullName, user.phone, user.lastDonationDate);

                    databaseHelper.close();

                    mUserName = user.userName;
                    mFullName = user.fullName;
                    mContactNumber = user.phone;

                    mEditTextFullName.setText(user.fullName);
                    mEditTextContact.setText(user.phone);

                    if (user.lastDonationDate != null) {
                        // A copy is kept, so later picker edits do not touch the User object.
                        mLastDonationDate = (Calendar) user.lastDonationDate.clone();
                    }

                    if (user.lastDonationDate != null) {
                        // The button text changes only when a date exists. Otherwise it keeps its
                        // layout text.
                        mButtonDonationDate.setText(user.getReadableDonationDate());
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Could not connect to network", Toast.LENGTH_LONG).show();
                    // The screen cannot be filled, so it is closed.
                    mContext.finish();
                }

                super.onSuccess(jsonResponse);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(mContext, "Could not connect to network", Toast.LENGTH_LONG).show();
                // A failed load also closes the screen instead of leaving an empty form.
                mContext.finish();
                super.onFailure(throwable);
            }
        });
    }

    private void saveInfo() {
        mProgressDialogBuilder.setMessage("Saving");
        mProgressDialog = mProgressDialogBuilder.show();

        RequestParams param = ServerConstants.getBaseRequestParams();
        // The user name was set by getInfo when the screen loaded.
        param.put("user_name", mUserName);
        param.put("full_name", mFullName);
        param.put("contact", mContactNumber);

        if (mLastDonationDate != null) {
            // MONTH is zero-based, so 1 is added: MONTH 0 is sent as "01". %02d pads a
            // single-digit day such as 7 to "07".
            param.put("last_donation_date", String.format("%04d-%02d-%02d",
                    mLastDonationDate.get(Calendar.YEAR), mLastDonationDate.get(Calendar.MONTH) + 1, mLastDonationDate.get(Calendar.DAY_OF_MONTH)));
        }

        client.post("https://api.donorapp.example/json/user/edit_profile/", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                try {
                    int success = jsonResponse.getInt("success");
                    // On success 1 the host activity finishes with RESULT_OK. Any other value
                    // shows the server's message.
                    if (success == 1) {
                        Toast.makeText(mContext, "Saved", Toast.LENGTH_LONG).show();
                        mContext.setResult(Activity.RESULT_OK);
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
            public void onFailure(Throwable throwable) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // After a failed save the screen stays open with its fields intact, so the user
                // can retry.
                Toast.makeText(mContext, "Connection error", Toast.LENGTH_LONG).show();
                super.onFailure(throwable);
            }
        });
    }

    /**
     * Creates the Calendar on the first pick. Only year, month and day are set, so the time fields
     * keep their earlier values.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month,
                          int day) {
        if (mLastDonationDate == null) {
            mLastDonationDate = Calendar.getInstance();
        }
        mLastDonationDate.set(Calendar.YEAR, year);
        mLastDonationDate.set(Calendar.MONTH, month);
        mLastDonationDate.set(Calendar.DAY_OF_MONTH, day);

        // A throwaway User is made only to format the chosen date for the button label.
        User user = new User();
        user.lastDonationDate = (Calendar) mLastDonationDate.clone();
        mButtonDonationDate.setText(user.getReadableDonationDate());
    }
}
