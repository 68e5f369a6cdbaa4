/*
 * Lets a user ask the server to reset a password by user name or email. The layout's recover
 * button calls onRecoverPassword, which posts the field's text with the base request parameters. A
 * progress dialog stays up until the request finishes, whatever the outcome. If the server replies
 * with success 1, the success screen opens for a result, and its return closes this activity with
 * RESULT_OK; any other reply shows a toast. Cancelling the progress dialog cancels this activity's
 * pending requests.
 */
package com.fenvetra.lifeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.ServerConstants;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends SherlockFragmentActivity implements ISimpleDialogCancelListener{

	private EditText mUserNameOrEmailEditText;
	/**
	 * Any return from the success screen, whatever its result code, closes this activity as a
	 * success.
	 */
	public final static int REQUEST_SUCCESS = 1;
	/**
	 * Static, so every instance shares one client; requests are posted with the activity as
	 * context so onCancelled can cancel only this activity's calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder;
	private DialogFragment mProgressDialog;
	/**
	 * Tags the progress dialog so its cancel callback reaches onCancelled with this code.
	 */
	private static final int REQUEST_PROGRESS_DIALOG = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);	
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
			
		mUserNameOrEmailEditText = (EditText)findViewById(R.id.editTextUserNameOrEmail);
		// Built once; each recoverPassword call shows a new dialog from the same builder.
		mProgressDialogBuilder = (ProgressDialogFragment.ProgressDialogBuilder) ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("Recovering password").setTitle("Please wait").setRequestCode(REQUEST_PROGRESS_DIALOG);
	}
	
	@Override
    protected void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop, so analytics counts only the visible period.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch(requestCode){
		case REQUEST_SUCCESS:			
			setResult(RESULT_OK);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onRecoverPassword(View v){
		// The text is sent as typed, with no trimming or empty check; the server decides whether
		// it matches an account.
		recoverPassword(mUserNameOrEmailEditText.getText().toString());
	}
	
	public void onCancel(View v){
		// The caller sees RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:	        
	        // The Up button only finishes, and the item is still passed to super because the
	        // method returns super's value.
	        finish();
	        break;
	    default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}	
	
	private void recoverPassword(String userNameOrEmail){		
		// The reference is kept so onFinish can dismiss the dialog once the request ends.
		mProgressDialog = mProgressDialogBuilder.show();
		RequestParams params = ServerConstants.getBaseRequestParams();
		params.put("user_name_or_email", userNameOrEmail);
		client.post(this,"https://api.donor-network.example/json/user/recover_password",params,new JsonHttpResponseHandler(){
		@Override
		public void onSuccess(JSONObject jsonObject){
			try{
				// A missing "success" or "message" key throws JSONException, which shows the same
				// toast as a transport failure.
				int success = jsonObject.getInt("success");
				if(success==1){
					Intent intent = new Intent(ForgotPasswordActivity.this,ForgotPasswordSuccessActivity.class);
					startActivityForResult(intent, REQUEST_SUCCESS);
				}
				else{
					Toast.makeText(ForgotPasswordActivity.this,jsonObject.getString("message"), Toast.LENGTH_LONG).show();
				}
					
			}
			catch(JSONException e){
				Toast.makeText(ForgotPasswordActivity.this,"Network failed", Toast.LENGTH_LONG).show();
			}
			
			super.onSuccess(jsonObject);
		}
		@Override
		public void onFailure(Throwable error, String content){
			Toast.makeText(ForgotPasswordActivity.this,"Network failed", Toast.LENGTH_LONG).show();
			super.onFailure(error, content);
		}
		@Override
		public void onFinish(){
			// onFinish runs after both onSuccess and onFailure, so this one dismissal covers every
			// outcome.
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
			}			
			super.onFinish();
		}
	});
	}

	@Override
	public void onCancelled(int requestCode) {	
		if(client!=null){
			// The true flag lets running requests be interrupted, not just queued ones.
			client.cancelRequests(this, true);
		}
	}
}
