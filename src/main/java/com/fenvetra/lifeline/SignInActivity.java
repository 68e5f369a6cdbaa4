/*
 * Signs a user in with user name and password, also sending a GCM registration id, and stores the
 * returned profile in the local database before finishing with RESULT_OK. onCreate obtains the
 * registration id, registering the device when none is stored yet. btnClick checks the fields and
 * calls signIn, whose response handler parses the profile. Sign-up and password recovery run as
 * child activities, and only a successful sign-up also finishes this activity.
 */
package com.fenvetra.lifeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends SherlockFragmentActivity implements ISimpleDialogCancelListener
{
	/**
	 * REQUEST_PROGRESS_DIALOG and REQUEST_SIGN_UP share the value 1 but are separate channels: one
	 * tags the progress dialog, the other the sign-up activity result.
	 */
	private static final int REQUEST_PROGRESS_DIALOG = 1;
	private static final int REQUEST_SIGN_UP = 1;
	private static final int REQUEST_FORGOT_PASSWORD = 2;
	
	private EditText mEditTextUserName;
	private EditText mEditTextPassword;
	
	/**
	 * Holds an empty string when the device had no registration id at creation; signIn then reads
	 * it again.
	 */
	private String mRegistrationId;
	
	private DialogFragment mProgressDialog;
	private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		
		mEditTextUserName = (EditText)findViewById(R.id.editTextUserName);
		mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);
		
		Utils.setFont(this, (LinearLayout)findViewById(R.id.layout), 1);
		
		mProgressDialogBuilder = (ProgressDialogFragment.ProgressDialogBuilder)ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("Signing in")
				.setTitle("Please wait")
				.setRequestCode(REQUEST_PROGRESS_DIALOG);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		mRegistrationId = GCMRegistrar.getRegistrationId(this);
		
		// With no stored id the device is registered, and the id is read again right after.
		if(mRegistrationId.equals(""))
		{
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			mRegistrationId = GCMRegistrar.getRegistrationId(this);
		}
		
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful sign-up ends sign-in with RESULT_OK as well; the forgot-password result and
		// a cancelled sign-up leave this screen open.
		if(requestCode == REQUEST_SIGN_UP && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void btnClick(View v)
	{
		String user_name = mEditTextUserName.getText().toString();
		String password = mEditTextPassword.getText().toString();
		
		// Both fields must be non-empty; otherwise no request is made and no progress dialog
		// appears.
		if(user_name == null || password == null || user_name.equals("") || password.equals(""))
			Toast.makeText(this, "Please enter both you user name and password.", Toast.LENGTH_LONG).show();
		else
			signIn(user_name, password);
	}
	
	public void onSignUp(View v)
	{
		Intent signUp = new Intent(this, SignUpActivity.class);
		startActivityForResult(signUp, REQUEST_SIGN_UP);
	}
	
	public void onForgotPassword(View v)
	{
		Intent forgotPass = new Intent(this, ForgotPasswordActivity.class);
		startActivityForResult(forgotPass, REQUEST_FORGOT_PASSWORD);
	}
	
	private void signIn(String username, String password)
	{
		mProgressDialog = mProgressDialogBuilder.show();
		String registrationId;
		// If no id was known at creation it is read again here, so a registration that has
		// completed since then is still sent.
		if(mRegistrationId.equals(""))
		{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			registrationId = GCMRegistrar.getRegistrationId(this);
		}
		else
			registrationId = mRegistrationId;
		
		User.signInUser(username, password, registrationId, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String content)
			{
				try
				{
					JSONObject response = new JSONObject(content);
					// On success flag 1 the "data" object becomes a User that is written to the
					// local database before the activity finishes; any other value shows the
					// server's message and keeps the form open.
					if(response.getInt("success") == 1)
					{
						Toast.makeText(SignInActivity.this, "Logged in as "+response.getJSONObject("data").getString("user_name"), Toast.LENGTH_LONG).show();
			            
			            JSONObject userObject = response.getJSONObject("data");
			            
			            User user = new User();
	
			            user.userName = userObject.getString("user_name");
			            user.password = userObject.getString("password");
			            user.location = userObject.getString("location");
			            user.phone = userObject.getString("phone");
			            user.fullName = userObject.getString("full_name");
			            user.bloodType = new BloodType(userObject.getString("blood_type"));
			            user.gender = new User.Gender(userObject.getString("gender"));
			            user.district = userObject.getString("district");
			            user.setDonationDate(userObject.getString("last_donation_date"));
			            
			            DatabaseHelper dbHelper = new DatabaseHelper(SignInActivity.this);
			            dbHelper.open();
			            dbHelper.insertUser(user);
			            dbHelper.close();
			            
			            // Marks the registration id as known to the server, since sign-in has just
			            // sent it there.
			            GCMRegistrar.setRegisteredOnServer(SignInActivity.this, true);
			            
			            setResult(RESULT_OK);
			            finish();
					}
					else
						Toast.makeText(SignInActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
				}
				catch(JSONException e)
				{
					// A body that is not valid JSON, or that lacks a field read above, ends up
					// here.
					Toast.makeText(SignInActivity.this, "Network failed", Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			}
			
			@Override
			public void onFailure(Throwable e, String response)
			{
				// UnknownHostException, raised when the host name cannot be resolved, gets its own
				// message; every other failure is reported as a generic network error.
				if(e instanceof UnknownHostException)
					Toast.makeText(SignInActivity.this, "Connection error", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(SignInActivity.this, "Network error", Toast.LENGTH_LONG).show();
				super.onFailure(e, response);
			}
			
			@Override
			public void onFinish()
			{
				// onFinish runs after either callback, so the dialog is closed once here rather
				// than in each of them.
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				super.onFinish();
			}
		});
	}

	@Override
	public void onCancelled(int requestCode) 
	{
		
	}
}
