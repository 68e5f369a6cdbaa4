/*
 * Shows one blood receiver's profile, fetched from the server by the exchange id in the launching
 * intent, and lets the user reply through a server message, an SMS or map directions. onCreate
 * reads the intent extras, prepares a location client and checks for a stored user: with one it
 * calls loadProfile at once, otherwise it starts sign-in and the load waits for onPostResume.
 * loadProfile fills mExchanger and populateInfo copies it into the views; the button handlers and
 * dialogs then read mExchanger and mEditTextMessage. The location client connects in onStart and
 * disconnects after its first fix or in onStop, leaving the current coordinates as the start point
 * for directions.
 */
package com.fenvetra.lifeline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodExchanger;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.Message;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import org.json.JSONObject;

public class BloodReceiverProfileActivity extends SherlockFragmentActivity implements DialogInterface.OnClickListener,
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Set in onActivityResult and consumed in onPostResume, so the profile load, which shows a
	 * progress DialogFragment, runs once the activity has fully resumed rather than inside the
	 * result callback.
	 */
	private boolean mReturnedFromLogin = false;

	public static final String EXTRA_EXCHANGE_ID = "id";

	/**
	 * Degrees. In onCreate a value of 0.0 or below counts as absent, the same as a missing extra.
	 */
	public static final String EXTRA_CURRENT_LATITUDE = "latitude";

	public static final String EXTRA_CURRENT_LONGITUDE = "longitude";

	private static final int REQUEST_PROGRESS_DIALOG = 1;

	private static final int REQUEST_LOGIN = 1;

	/**
	 * Sent to the server as exchange_id and attached to outgoing messages; it is 0 when the extra
	 * is missing.
	 */
	private long mExchangeId;

	private TextView mButtonSms;

	private TextView mButtonDonateOrReceive;

	private TextView mButtonGetDirection;

	/**
	 * Null until loadProfile gets a successful reply; populateInfo, the button handlers and
	 * sendMessage all read it.
	 */
	public BloodExchanger mExchanger;

	/**
	 * Replaced each time a dialog is built, so the Send handlers read the text box of the dialog
	 * that is currently showing.
	 */
	private EditText mEditTextMessage;

	private LocationClient mLocationClient;

	private LocationRequest mLocationRequest;

	/**
	 * Degrees, taken from the intent or from the location client, and used as the start address
	 * for directions.
	 */
	private double mCurrentLatitude;

	private double mCurrentLongitude;

	/**
	 * Static, so one HTTP client is shared by every instance of this screen.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private AsyncTask<Void, Void, JSONObject> mLoadProfileTask;

	private AsyncTask<String, Void, JSONObject> mSendMessageTask;

	private TextView mTextViewName;

	private TextView mTextViewTime;

	private TextView mTextViewDistrict;

	private TextView mTextViewPhone;

	private TextView mTextViewBloodType;

	private TextView mTextViewMessage;

	private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder;

	/**
	 * Shown by loadProfile and dismissed in both of its response callbacks.
	 */
	private DialogFragment mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blood_receiver_profile);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mExchangeId = getIntent().getLongExtra(EXTRA_EXCHANGE_ID, 0);
		// check if there is location data in intent
		mCurrentLatitude = getIntent().getDoubleExtra(EXTRA_CURRENT_LATITUDE, 0.0);
		mCurrentLongitude = getIntent().getDoubleExtra(EXTRA_CURRENT_LONGITUDE, 0.0);
		// if not, set up location client
		if (!(mCurrentLatitude > 0.0 && mCurrentLongitude > 0.0)) {
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setInterval(5000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			mLocationRequest.setFastestInterval(1000);
			mLocationClient = new LocationClient(this, this, this);
		}

		// Built once and reused, so each loadProfile call shows a fresh dialog with the same title
		// and message.
		mProgressDialogBuilder = (ProgressDialogFragment.ProgressDialogBuilder) ProgressDialogFragment
				.createBuilder(this, getSupportFragmentManager()).setMessage("Loading profile")
				.setTitle("Please wait").setRequestCode(REQUEST_PROGRESS_DIALOG);

		// The request and client are then created whatever the intent held, so onStart and onStop
		// always have a client to connect and disconnect.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setFastestInterval(1000);
		mLocationClient = new LocationClient(this, this, this);

		mTextViewName = (TextView) findViewById(R.id.textViewName);
		mTextViewDistrict = (TextView) findViewById(R.id.textViewLocation);
		mTextViewPhone = (TextView) findViewById(R.id.textViewPhone);
		mTextViewBloodType = (TextView) findViewById(R.id.textViewBloodType);
		mTextViewMessage = (TextView) findViewById(R.id.textViewMessage);
		mTextViewTime = (TextView) findViewById(R.id.textViewTime);

		mButtonSms = (TextView) findViewById(R.id.buttonSms);
		mButtonDonateOrReceive = (TextView) findViewById(R.id.buttonDonateOrReceive);
		mButtonGetDirection = (TextView) findViewById(R.id.buttonDirection);

		Utils.setFont(this, (LinearLayout) findViewById(R.id.layout), 1);
		Utils.setFont(this, mTextViewBloodType, 4);
		Utils.setFont(this, mTextViewName, 2);

		Utils.fixBackgroundRepeat(mTextViewBloodType);

		// check if user is logged in
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		dbHelper.open();
		User user = dbHelper.getUser();
		dbHelper.close();

		// Without a stored user, sign-in is started and the profile loads only after it returns
		// with RESULT_OK; otherwise it loads now.
		if (user == null) {
			Intent login = new Intent(this, SignInActivity.class);
			startActivityForResult(login, REQUEST_LOGIN);
		} else {
			loadProfile();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other outcome, including a cancelled sign-in, closes the screen, since the profile
		// needs a signed-in user.
		if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
			mReturnedFromLogin = true;
		} else {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPostResume() {
		// The user is read from the database again because sign-in stores it there.
		if (mReturnedFromLogin) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.open();
			User user = dbHelper.getUser();
			dbHelper.close();

			if (user == null)
				finish();
			
			loadProfile();
			
			mReturnedFromLogin = false;
		}

		super.onPostResume();
	}

	@Override
	protected void onStart() {
		// Connecting leads to onConnected, which requests location updates and reads the last
		// known fix.
		mLocationClient.connect();
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {
		// The profile load and message send run through the HTTP client's callbacks, which these
		// task fields do not cover.
		if (mLoadProfileTask != null)
			mLoadProfileTask.cancel(true);
		if (mSendMessageTask != null)
			mSendMessageTask.cancel(true);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// If the client is connected
		if (mLocationClient.isConnected()) {
			/*
			 * Remove location updates for a listener. The current Activity is
			 * the listener, so the argument is "this".
			 */
			mLocationClient.removeLocationUpdates(this);
		}
		/*
		 * After disconnect() is called, the client is considered "dead".
		 */
		mLocationClient.disconnect();
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The action bar's up arrow closes this screen.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Needs mExchanger to be set. org.json returns the text "null" for a JSON null, so that text
	 * is treated like a missing message and the message view is hidden.
	 */
	public void populateInfo() {
		mTextViewName.setText(mExchanger.getFullName());
		mTextViewTime.setText(mExchanger.getReadableTime());
		mTextViewDistrict.setText(mExchanger.getLocation());
		mTextViewPhone.setText(mExchanger.getContact());
		mTextViewBloodType.setText(mExchanger.getBloodType().getBloodTypeString());
		if (mExchanger.getMessage() != null && !"null".equals(mExchanger.getMessage())) {
			mTextViewMessage.setText(mExchanger.getMessage());
			mTextViewMessage.setVisibility(View.VISIBLE);
		} else {
			mTextViewMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the action by comparing the clicked view with the three button fields; a view that
	 * matches none of them does nothing.
	 */
	public void btnClick(View v) {
		if (v == mButtonDonateOrReceive) {
			// the profile must belong to a blood receiver
			if (mExchanger.getUserName() == null || mExchanger.getUserName().length() == 0) {
				Toast.makeText(this, "No blood receiver is available", Toast.LENGTH_LONG).show();
			}// internet connectivity is a must
			else if (!Utils.isConnectingToInternet(this)) {
				Toast.makeText(this, "No connection is available", Toast.LENGTH_LONG).show();
			} else {
				// Both buttons of this dialog go to this activity's onClick, whose Send path posts
				// the text through sendMessage.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Donate blood");
				builder.setMessage("Send a message saying that you want to donate blood");
				View view = getLayoutInflater().inflate(R.layout.dialog_exchange_profile, null);
				mEditTextMessage = (EditText) view.findViewById(R.id.editTextMessage);
				builder.setView(view);
				builder.setPositiveButton("Send", this);
				builder.setNegativeButton("Cancel", this);
				builder.show();
			}
		} else if (v == mButtonSms) {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// PHONE_TYPE_NONE means the device has no telephony radio, so no SMS can be sent.
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				Toast.makeText(this, "This device cannot send sms", Toast.LENGTH_LONG).show();
			} else if (mExchanger.getContact() == null || mExchanger.getContact().length() == 0) {
				Toast.makeText(this, "No contact number is available", Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Send SMS");
				builder.setMessage("Send an SMS saying that you want to donate blood to the number: "
						+ mExchanger.getContact());
				View view = getLayoutInflater().inflate(R.layout.dialog_exchange_profile, null);
				mEditTextMessage = (EditText) view.findViewById(R.id.editTextMessage);
				builder.setView(view);
				// Unlike the donate dialog, Send here uses its own listener and hands the text to
				// the SMS service directly.
				builder.setPositiveButton("Send SMS", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneNo = mExchanger.getContact();
						String sms = mEditTextMessage.getText().toString();
						try {
							SmsManager smsManager = SmsManager.getDefault();
							// No sent or delivery intents are passed, so "SMS Sent" only means the
							// call returned without throwing.
							smsManager.sendTextMessage(phoneNo, null, sms, null, null);
							Toast.makeText(getApplicationContext(), "SMS Sent", Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "SMS faild, please try again later!",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				});
				builder.setNegativeButton("Cancel", this);
				builder.show();
			}
		} else if (v == mButtonGetDirection) {

			// Stored coordinates are millionths of a degree, so 12345678 becomes 12.345678 in the
			// link; zero or negative values count as unknown. The current position is already in
			// degrees.
			if (mExchanger.getLatitude() > 0 && mExchanger.getLongitude() > 0) {
				String url = "https://maps.google.com/maps?saddr=" + mCurrentLatitude + "," + mCurrentLongitude
						+ "&daddr=" + mExchanger.getLatitude() / 1E6 + "," + mExchanger.getLongitude() / 1E6;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} else {
				Toast.makeText(this, "Location not found", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Shared by both dialogs' Cancel buttons and the donate dialog's Send button.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			sendMessage(mEditTextMessage.getText().toString());
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
		}
	}

	/**
	 * Reads the signed-in user for the sender name, so a user must be stored. The message ties the
	 * exchange id to the receiver from mExchanger.
	 */
	private void sendMessage(String message) {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		dbHelper.open();
		User user = dbHelper.getUser();
		dbHelper.close();

		Message newMessage = new Message();
		newMessage.setMessage(message);
		newMessage.setExchangeId(mExchangeId);
		newMessage.setReceiverUserName(mExchanger.getUserName());
		newMessage.setSenderUserName(user.userName);

		// A reply with success 1 confirms delivery; any other value shows the server's message
		// text, and a reply without the expected keys falls to the generic toast.
		newMessage.sendMessage(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				try {
					if (json.getInt("success") == 1) {
						Toast.makeText(BloodReceiverProfileActivity.this, "Message sent", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(BloodReceiverProfileActivity.this, json.getString("message"),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(BloodReceiverProfileActivity.this, "Could not send message", Toast.LENGTH_LONG)
							.show();
				}
				super.onSuccess(statusCode, json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(BloodReceiverProfileActivity.this, "Could not send message", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * Posts the base request parameters plus exchange_id. With success 1 it builds mExchanger from
	 * the "data" object; otherwise it shows the server's message and closes the screen.
	 */
	private void loadProfile() {
		mProgressDialog = mProgressDialogBuilder.show();

		RequestParams params = ServerConstants.getBaseRequestParams();
		params.put("exchange_id", String.valueOf(mExchangeId));

		client.post("https://api.lifeline.example/json/blood/get_receiver_info", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				mProgressDialog.dismiss();
				try {
					if (json.getInt("success") == 1) {
						JSONObject exchanger = json.getJSONObject("data");
						mExchanger = new BloodExchanger();
						mExchanger.setUserName(exchanger.getString("user_name"));
						mExchanger.setFullName(exchanger.getString("full_name"));
						mExchanger.setTimeText(exchanger.getString("timestamp"));
						mExchanger.setMessage(exchanger.getString("message"));
						mExchanger.setContact(exchanger.getString("contact_number"));
						mExchanger.setLocation(exchanger.getString("map_address"));
						mExchanger.setBloodType(new BloodType(exchanger.getString("blood_type")));
						// Coordinates arrive as integers in millionths of a degree and are divided
						// by 1E6 only when the directions link is built.
						mExchanger.setLatitude(exchanger.getInt("map_latitude"));
						mExchanger.setLongitude(exchanger.getInt("map_longitude"));

						// prefix an 11-digit local number with the country code
						if (mExchanger.getContact() != null && mExchanger.getContact().length() == 11
								&& !mExchanger.getContact().contains("+")) {
							mExchanger.setContact("+88" + mExchanger.getContact());
						}

						populateInfo();
					} else {
						Toast.makeText(BloodReceiverProfileActivity.this, json.getString("message"),
								Toast.LENGTH_LONG).show();
						// Without profile data the screen has nothing to show, so it closes after
						// the toast.
						finish();
					}
				} catch (Exception e) {
					Toast.makeText(BloodReceiverProfileActivity.this, "Could not load profile.", Toast.LENGTH_LONG)
							.show();
					finish();
				}
				super.onSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The dialog is dismissed before the screen closes, on both the success and
				// failure paths.
				mProgressDialog.dismiss();
				Toast.makeText(BloodReceiverProfileActivity.this, "Could not send message", Toast.LENGTH_LONG).show();
				finish();
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * One fix is enough for directions, so after storing it the listener is removed and the client
	 * disconnected; the activity gets no more updates.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Store the latitude and longitude received
		mCurrentLatitude = location.getLatitude();
		mCurrentLongitude = location.getLongitude();

		// If the client is connected
		if (mLocationClient.isConnected()) {
			/*
			 * Remove location updates for a listener. The current Activity is
			 * the listener, so the argument is "this".
			 */
			mLocationClient.removeLocationUpdates(this);
		}
		/*
		 * After disconnect() is called, the client is considered "dead".
		 */
		mLocationClient.disconnect();

	}

	/**
	 * Nothing is done here; the coordinates keep their last stored values.
	 */
	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are requested, and the last known location, when the device has one, is read at
		// once, so a position is in hand before the first update arrives.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);

		// The last known location is read only when the services check passes, and the coordinates
		// stay as they were if there is no fix.
		if (Utils.servicesConnected(this) && mLocationClient.getLastLocation() != null) {
			mCurrentLatitude = mLocationClient.getLastLocation().getLatitude();
			mCurrentLongitude = mLocationClient.getLastLocation().getLongitude();
		}

	}

	/**
	 * On failure no position arrives, and directions start from whatever coordinates the intent
	 * supplied, or 0.0.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

}
