/*
 * A registration screen that collects account details, reverse-geocodes the device position into a
 * list of addresses to choose from, and posts the new user to the server. onStart connects the
 * LocationClient, and onConnected takes the last known fix or asks for one update; each fix starts
 * a GetAddressTask that fills the location spinner. The sign-up button builds a User from the
 * form, needs both a fix and at least one address, attaches a GCM registration id, validates, and
 * then calls signUp. On a successful response the returned user is stored in the local database
 * and the host activity finishes with RESULT_OK.
 */
package com.fenvetra.lifeline.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.adapter.AddressSpinnerAdapter;
import com.fenvetra.lifeline.adapter.BloodTypeSpinnerAdapter;
import com.fenvetra.lifeline.adapter.GenderSpinnerAdpater;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.Place;
import com.fenvetra.lifeline.object.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signup fragment class that lets the user register
 */
public class SignUpFragment extends SherlockFragment implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener {
	
	/**
	 * Values for showLayoutForLocation: each one picks which of the loading row, the error row or
	 * the location spinner is visible.
	 */
	private static final int LOCATION_LAYOUT_LOADING = 1;
	private static final int LOCATION_LAYOUT_ERROR = 2;
	private static final int LOCATION_LAYOUT_SPINNER = 3;
	
	//Views
	private Spinner mSpinnerBloodType;
	private EditText mEditTextContactNo;
	private EditText mEditTextEmailAddress;
	private EditText mEditTextUserName;
	private EditText mEditTextFullName;
	private Spinner mSpinnerLocation;
	private Spinner mSpinnerGender;
	private EditText mEditTextPassword;
	private EditText mEditTextPasswordRetype;
	private LinearLayout mLinearLayoutLocationLoading;
	private LinearLayout mLinearLayoutLocationError;
	private ImageView mImageViewLocationLoading;
	private Button mButtonLastDonation;
	
	//GPS specific variables
	private Location mCurrentLocation;
	private ProgressDialog mProgressDialog;
	
	private FragmentActivity mContext;
	private ArrayAdapter<BloodType> mBloodTypeAdapter;
	private GenderSpinnerAdpater mGenderAdapter;
	/**
	 * Stays null until onDateSet runs, so a user who never opens the picker is sent with no last
	 * donation date.
	 */
	private Calendar mLastDonationDate;
	
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	private AddressSpinnerAdapter mAddressAdapter;
	/**
	 * The latest reverse-geocode task, kept so that onStop and onLocationChanged can cancel it
	 * before it is replaced.
	 */
	private AsyncTask<Location, Void, Void> mGetAddressTask;
	/**
	 * Written by GetAddressTask.doInBackground only when the geocoder returns at least one
	 * address, so a failed lookup leaves the earlier list in place.
	 */
	public List<Address> mAddresses;
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_signup, container, false);
		
		//Initializing variables
		mContext = getActivity();
		
		mEditTextUserName = (EditText) v.findViewById(R.id.editTextUserName);
		mEditTextFullName = (EditText) v.findViewById(R.id.editTextFullName);
		mEditTextPassword = (EditText) v.findViewById(R.id.editTextPassword);
		mEditTextPasswordRetype = (EditText) v.findViewById(R.id.editTextPasswordRetype);
		mEditTextContactNo = (EditText) v.findViewById(R.id.editTextContactNo);
		mEditTextEmailAddress = (EditText) v.findViewById(R.id.editTextEmail);
		
		mSpinnerGender = (Spinner) v.findViewById(R.id.spinnerGender);
		mSpinnerBloodType = (Spinner) v.findViewById(R.id.spinnerBloodType);
		mSpinnerLocation = (Spinner) v.findViewById(R.id.spinnerLocation);
		
		mLinearLayoutLocationLoading = (LinearLayout) v.findViewById(R.id.linearLayoutLoadingLocation);
		mImageViewLocationLoading = (ImageView) v.findViewById(R.id.imageViewLoadingLocation);
		mLinearLayoutLocationError = (LinearLayout) v.findViewById(R.id.linearLayoutLocationTryAgain);
		mButtonLastDonation = (Button) v.findViewById(R.id.buttonLastDonation);

		//Setting font for the text and for edit text
		Utils.setFont(mContext, (LinearLayout) v.findViewById(R.id.layout), 1);
		
		//Progress dialog for signing up
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("Please wait");
		mProgressDialog.setMessage("Registering...");
		
		//Blood group adapter
		mBloodTypeAdapter = new BloodTypeSpinnerAdapter(mContext, android.R.id.text1, BloodType.getAllBloodTypes(false));
		mBloodTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerBloodType.setAdapter(mBloodTypeAdapter);
		
		//Initializing gender 
		mGenderAdapter = new GenderSpinnerAdpater(mContext, android.R.id.text1, User.Gender.getAllGenders());
		mGenderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerGender.setAdapter(mGenderAdapter);
		
		//These are for obtaining the GPS position
		mLocationRequest = LocationRequest.create();
		// Asks for updates every 5000 ms, but accepts them as often as every 1000 ms when another
		// client is already getting them.
		mLocationRequest.setInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(1000);
        // This fragment serves as both the connection and the failure callback; the connection
        // itself is opened in onStart.
        mLocationClient = new LocationClient(mContext, this, this);
        
        //Initializing the address spinners
        mAddressAdapter = new AddressSpinnerAdapter(mContext, android.R.id.text1, new ArrayList<Place>());
        mAddressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerLocation.setAdapter(mAddressAdapter);
        
        //Keep the soft keyboard hidden when the screen opens
		mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return v;
	}
	
	
	@Override
	public void onStart() {
		// Connecting here leads to onConnected, which starts the location and address lookup every
		// time the fragment becomes visible.
		mLocationClient.connect();
		super.onStart();
	}
	
	
	@Override
	public void onStop() {
		
		// Updates can only be removed from a connected client, so the call is guarded.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
		
		// Cancelling stops a pending lookup from updating views after the fragment has stopped.
		if (mGetAddressTask != null) {
			mGetAddressTask.cancel(true);
		}
		
		mLocationClient.disconnect();
		super.onStop();
	}
	
	/**
	 * Switches the location area between its three states. The loading state starts the rotating
	 * icon, and the other two cancel that animation, so LOADING has to be shown before ERROR or
	 * SPINNER.
	 */
	private void showLayoutForLocation(int layout) {
		
		switch (layout) {
			case LOCATION_LAYOUT_LOADING:
				mLinearLayoutLocationLoading.setVisibility(View.VISIBLE);
				mSpinnerLocation.setVisibility(View.GONE);
				mLinearLayoutLocationError.setVisibility(View.GONE);
				
				mImageViewLocationLoading.startAnimation(Utils.getRotateAnimation(null, 0));
				break;
				
			case LOCATION_LAYOUT_ERROR:
				mLinearLayoutLocationLoading.setVisibility(View.GONE);
				mSpinnerLocation.setVisibility(View.GONE);
				mLinearLayoutLocationError.setVisibility(View.VISIBLE);

				mImageViewLocationLoading.getAnimation().cancel();
				break;
				
			case LOCATION_LAYOUT_SPINNER:
				mLinearLayoutLocationLoading.setVisibility(View.GONE);
				mSpinnerLocation.setVisibility(View.VISIBLE);
				mLinearLayoutLocationError.setVisibility(View.GONE);
				
				mImageViewLocationLoading.getAnimation().cancel();
				break;
				
		}
	}
	
	/**
	 * Click event method when the button is clicked
	 * @param v
	 */
	public void btnClick(View v) {
		// Only the fields below are read from the form; the password retype is held apart and used
		// only by validate.
		User newUser = new User();
		newUser.userName = mEditTextUserName.getText().toString();
		newUser.fullName = mEditTextFullName.getText().toString();
		newUser.password = mEditTextPassword.getText().toString();
		
		//This element is not added to the actual user
		String passwordConfirm = mEditTextPasswordRetype.getText().toString();
		
		// A contact number that equals the literal "+880" is treated as empty and leaves
		// newUser.phone unset.
		if (mEditTextContactNo.getText() != null && !mEditTextContactNo.getText().toString().equals("+880")) {
			newUser.phone = mEditTextContactNo.getText().toString();
		}
		
		newUser.eMailAddress = mEditTextEmailAddress.getText().toString();
		newUser.gender = (User.Gender) mSpinnerGender.getSelectedItem();
		newUser.bloodType = (BloodType) mSpinnerBloodType.getSelectedItem();
		
		if (mLastDonationDate != null) {
			// Cloned so that picking another date later cannot change the User object already
			// being built.
			newUser.lastDonationDate = (Calendar) mLastDonationDate.clone();
		}
		
		//Setting the GPS location of the user
		if (mCurrentLocation != null && mSpinnerLocation.getCount() > 0) {
			newUser.mapLatitude = mCurrentLocation.getLatitude();
			newUser.mapLongitude = mCurrentLocation.getLongitude();	
			newUser.mapAddress = ((Place) mSpinnerLocation.getSelectedItem()).toString();
			
			//Register the device for push notifications
			GCMRegistrar.checkDevice(mContext);
			GCMRegistrar.checkManifest(mContext);
			String deviceRegistrationID = GCMRegistrar.getRegistrationId(mContext);
	          // Register with GCM if there is no registration id yet
	        if (deviceRegistrationID.equals("")) {
	              GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
	              deviceRegistrationID = GCMRegistrar.getRegistrationId(mContext);
	        }
			newUser.gcmRegisterId = deviceRegistrationID;
			
			// Nothing is sent unless validate passes; it shows its own message for the first rule
			// that fails.
			if (validate(newUser, passwordConfirm)) {
				signUp(newUser);
			}
		}
		else {
			Toast.makeText(mContext, "Waiting for location", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Click event on try again for getting address
	 * @param v
	 */
	public void tryAgain(View v) {
		//Loading visibility and RotateAnimation
		showLayoutForLocation(LOCATION_LAYOUT_LOADING);

		// Reuses the fix already held if there is one; otherwise it asks a connected client for an
		// update, or reconnects, which leads back to onConnected.
		if (mCurrentLocation != null) {
			
			// Start the reverse geocode
	        mGetAddressTask = new GetAddressTask(mContext).execute(mCurrentLocation);
		}
		else if (mLocationClient.isConnected()) {
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
		else {
			 mLocationClient.connect();
		}
	}
	
	/**
	 * Validate the user and the password entered
	 * @param user
	 * @param passwordConfirm
	 * @return boolean
	 */
	private boolean validate(User user, String passwordConfirm) {
		// Rules are checked in a fixed order and only the first failure is reported: user name
		// present and valid, password present, retype present and equal, full name present,
		// location known, password length, then email. For example, a matching password "abc" gets
		// past the equality check and stops at the four-character rule.
		boolean validated = false;

		if (user.eMailAddress == null) {
			user.eMailAddress = "";
		}
		
		if (user.userName != null && user.userName.length() > 0) {
			if (!Utils.isUserNameValid(user.userName)) {
				Toast.makeText(mContext, "User name must contain only alphanumeric characters, underscores and hyphens", Toast.LENGTH_LONG).show();
			}
			else if (user.password != null && user.password.length() > 0) {
				if (passwordConfirm != null && passwordConfirm.length() > 0) {
					if (!passwordConfirm.equals(user.password)) {
						Toast.makeText(mContext, "Your passwords do not match", Toast.LENGTH_LONG).show();
					}
					else if (user.fullName != null && user.fullName.length() > 0) {
						
						if (mCurrentLocation == null) {
							Toast.makeText(mContext, "Could not get your location. Make sure you are connected to internet", Toast.LENGTH_LONG).show();
						}
						else if (passwordConfirm.length() < 4) {
							Toast.makeText(mContext, "Your password must contain four or more characters", Toast.LENGTH_LONG).show();
						}
						else if (user.eMailAddress != null  && user.eMailAddress != "" && user.eMailAddress.length() >= 4 && Utils.isValidEmail(user.eMailAddress)) {
							//Setting validated to true if the entered details are validated to allow
							validated = true;
						}
						else {
							Toast.makeText(mContext, "You must enter a valid email address", Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(mContext, "Please enter your full name", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(mContext, "Please retype your password", Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(mContext, "Please enter a password", Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(mContext, "Please enter an user name", Toast.LENGTH_LONG).show();
		}
		
		//Return final results
		return validated;
	}
	
	/**
	 * Signup the user. Validation of the user has already been done
	 * @param newUser
	 */
	private void signUp(User newUser) {
		
		// The dialog is cancelled in both onSuccess and onFailure, so every finished request
		// dismisses it.
		mProgressDialog.show();
		newUser.signUpUser(new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				mProgressDialog.cancel();
				try {
					// A positive "success" value means the account was created; for any other
					// value the server's "message" is shown.
					int success = response.getInt("success");
					
					if (success > 0) {
						//Sign up complete
						Toast.makeText(mContext, "Signed in as " + response.getJSONObject("data").getString("user_name"), Toast.LENGTH_LONG).show();
						
						//Fetch details from returned data
						GCMRegistrar.setRegisteredOnServer(mContext, true);
						// The user is rebuilt from the server's "data" object rather than from the
						// form; if a key is missing, a JSONException is thrown and the generic
						// error toast follows.
						JSONObject jsonUser = response.getJSONObject("data");
						User user = new User();
						user.userName = jsonUser.getString("user_name");
						user.password = jsonUser.getString("password");
						user.location = jsonUser.getString("location");
						user.phone = jsonUser.getString("phone");
						user.fullName = jsonUser.getString("full_name");
						user.bloodType = new BloodType(jsonUser.getString("blood_type"));
						user.gender = new User.Gender(jsonUser.getString("gender"));
						user.district = jsonUser.getString("district");
						user.gcmRegisterId = jsonUser.getString("gcm_registration_id");
						user.setDonationDate(jsonUser.getString("last_donation_date"));

						//Save this object to the database
						DatabaseHelper dbHelper = new DatabaseHelper(mContext);
						dbHelper.open();
						dbHelper.insertUser(user);
						dbHelper.close();
						
						// RESULT_OK tells the activity that started this screen that registration
						// succeeded.
						mContext.setResult(Activity.RESULT_OK);
						mContext.finish();
					}
					else {
						Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, "An error occurred while registering", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			
				// The superclass handler is called after this handling, on both success and error
				// paths.
				super.onSuccess(response);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// Network or server failures only show a toast; the form stays filled, so the user
				// can press the button again.
				mProgressDialog.cancel();
				Toast.makeText(mContext, "An error occurred while registering", Toast.LENGTH_LONG).show();

				super.onFailure(error, content);
			}
		});
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	    /*
	     * Google Play services can resolve some errors it detects.
	     * If the error has a resolution, try sending an Intent to
	     * start a Google Play services activity that can resolve
	     * error.
	     */
	    if (connectionResult.hasResolution()) {
	        try {
	            // Start an Activity that tries to resolve the error
	            connectionResult.startResolutionForResult(mContext, 9000);
	            
	            /*
	             * Thrown if Google Play services canceled the original
	             * PendingIntent
	             */
	        } catch (IntentSender.SendIntentException e) {
	            // Log the error
	            e.printStackTrace();
	        }
	    } else {
	        /*
	         * If no resolution is available, display a dialog to the
	         * user with the error.
	         */
	        ErrorDialogFragment.showErrorDialog(mContext, connectionResult.getErrorCode());
	    }
	}

	@Override
	public void onDisconnected() {
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onConnected(Bundle arg0) {

		// On API levels from GINGERBREAD up, Geocoder.isPresent() reports whether a geocoder
		// exists; without one the lookup is not started at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Geocoder.isPresent()) {
			Toast.makeText(mContext, "Cannot get address. No geocoder available.", Toast.LENGTH_LONG).show();
		}
		else if (Utils.servicesConnected(mContext)) {
			// The last known fix, if any, is used at once; when it is null, a single update is
			// requested and handled in onLocationChanged.
			mCurrentLocation = mLocationClient.getLastLocation();

			showLayoutForLocation(LOCATION_LAYOUT_LOADING);
			if (mCurrentLocation != null) {
				mGetAddressTask = new GetAddressTask(mContext).execute(mCurrentLocation);
			}
			else {
				mLocationClient.requestLocationUpdates(mLocationRequest, this);
			}
		}
	}
	
	/**
	 * When the location is changed by Google Play Services
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Only the first update is used: updates are removed and the client is disconnected right
		// away, and tryAgain reconnects if needed.
		mCurrentLocation = location;
		mLocationClient.removeLocationUpdates(this);
		mLocationClient.disconnect();

		//Get address only when the location is changed
		showLayoutForLocation(LOCATION_LAYOUT_LOADING);
		
		//Always cancel the previous Task and start a new one to avoid getting error while receiving the response
		if (mGetAddressTask != null) {
			mGetAddressTask.cancel(true);
		}
		
		mGetAddressTask = new GetAddressTask(mContext).execute(mCurrentLocation);
	}
	
	/**
	 * Class for making reverse geocoding
	 *
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, Void> {
		Context localContext;
		
		public GetAddressTask(Context context) {
		    super();
		    localContext = context;
		}
		
		/**
		 * Get a Geocoder instance, get the latitude and longitude,
		 * look up the addresses and store them in mAddresses
		 *
		 * @params params One or more Location objects
		 */
		@Override
		protected Void doInBackground(Location... params) {
			
			// Runs off the UI thread and looks up at most 7 addresses for the first Location
			// passed in. IO and argument errors are only printed, so the result stays null and
			// onPostExecute shows the error row.
			Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
		    // Get the current location from the input parameter list
		    Location loc = params[0];
		    // Create a list to contain the result address
		    List<Address> addresses = null;
		    try {
		        /*
		         * Return up to 7 addresses.
		         */
		        addresses = geocoder.getFromLocation(loc.getLatitude(),
		                loc.getLongitude(), 7);
		    } catch (IOException e1) {
		    	e1.printStackTrace();
		    } catch (IllegalArgumentException e2) {
		        e2.printStackTrace();
		    }

		    // If the reverse geocode returned an address
		    if (addresses != null && addresses.size() > 0) {
		    	// An empty or null result does not overwrite mAddresses.
		    	mAddresses = addresses;
		    }
			
		    return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; the adapter is cleared before being refilled, so repeated
			// lookups do not add duplicate places.
			if (mAddresses != null) {
				showLayoutForLocation(LOCATION_LAYOUT_SPINNER);
				mAddressAdapter.clear();
				for (Address address : mAddresses) {
					mAddressAdapter.add(new Place(address));
				}
				mAddressAdapter.notifyDataSetChanged();
			}
			else {
				showLayoutForLocation(LOCATION_LAYOUT_ERROR);
			}
		}
	}
	
	public void lastBloodDonationClick(View v) {
		// The picker opens on today's date.
		Calendar date = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(mContext, this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Starts from the current moment and replaces only year, month and day, so the time of day
		// stays as it is now.
		mLastDonationDate = Calendar.getInstance();
		mLastDonationDate.set(Calendar.YEAR, year);
		mLastDonationDate.set(Calendar.MONTH, monthOfYear);
		mLastDonationDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		// DatePicker months start at zero, hence the +1: day 5 with month index 0 is shown as
		// 05-01- followed by the four-digit year.
		mButtonLastDonation.setText(String.format("%02d-%02d-%04d", dayOfMonth, (monthOfYear + 1), year));
	}

}
