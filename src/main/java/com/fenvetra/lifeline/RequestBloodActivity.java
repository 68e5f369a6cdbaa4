/*
 * Collects a blood request (blood type, age, contact number, message) and a geocoded address for
 * the device, posts it to the server, then offers to open a donor list near that address. Location
 * flows from the LocationClient connection through onConnected or onLocationChanged into
 * GetAddressTask, whose addresses fill the location spinner. setLocationStatus switches the form
 * between its loading, found and error panels. The mLoadingLocation flag is shared by every path
 * that starts a geocoding task, and it is cleared when a task reports its result. Submission runs
 * btnClick, then validate, then makeExchanger, and the dialog callbacks and onActivityResult end
 * the activity with RESULT_OK.
 */
package com.fenvetra.lifeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.fenvetra.lifeline.adapter.AddressSpinnerAdapter;
import com.fenvetra.lifeline.adapter.BloodTypeSpinnerAdapter;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodExchanger;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.Place;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RequestBloodActivity extends SherlockFragmentActivity 
	implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, ISimpleDialogListener
{
	/**
	 * Values passed to setLocationStatus; each one selects which of the error panel, loading panel
	 * and location spinner is visible.
	 */
	private static final int LOCATION_NOT_FOUND = 1;
	private static final int LOCATION_LOADING = 2;
	private static final int LOCATION_FOUND = 3;
	
	/**
	 * Both codes are 1 but belong to separate channels: the first tags the progress dialog
	 * fragment, the second the DonorListActivity launch, whose result onActivityResult handles
	 * without checking the code.
	 */
	private static final int REQUEST_PROGRESS_DIALOG = 1;
	private static final int REQUEST_FIND_DONOR = 1;
	
	/**
	 * Static, so one HTTP client is shared by every instance of this activity.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private LinearLayout mLinearLayoutLocationError;
	private LinearLayout mLinearLayoutLoading;
	private ImageView mImageViewLoading;
	
	private EditText mEditTextAge;
	private EditText mEditTextContactNumber;
	private EditText mEditTextMessage;
	private Spinner mSpinnerBloodType;
	private Spinner mSpinnerLocation;
	private Button mButtonCancel;
	private Button mButtonSave;
	
	private Location mCurrentLocation;
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	
	private BloodType mBloodType;
	private int mAge;
	private String mMessage;
	private String mContactNumber;
	private User mUser;
	
	protected DialogFragment mProgressDialog;
	private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder;
	
	private BloodTypeSpinnerAdapter mBloodTypeAdapter;
	private AddressSpinnerAdapter mAddressAdapter;
	
	/**
	 * True from the moment a GetAddressTask is started until setLocationStatus reports found or
	 * not found; while it is true, a new location fix does not start another task.
	 */
	private boolean mLoadingLocation = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_blood);
		
		// Asks for balanced-power fixes every 5000 ms and accepts them as often as every 1000 ms;
		// onLocationChanged stops updates after the first fix anyway.
		mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(5000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setFastestInterval(1000L);
        
		// The activity itself receives connection results and failures; connecting happens later
		// in onStart or loadLocation, not here.
		mLocationClient = new LocationClient(this, this, this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mSpinnerBloodType = (Spinner)findViewById(R.id.spinnerBloodType);
		mEditTextAge = (EditText)findViewById(R.id.editTextAge);
		mEditTextContactNumber = (EditText)findViewById(R.id.editTextContactNumber);
		mButtonCancel = (Button)findViewById(R.id.buttonCancel);
		mButtonSave = (Button)findViewById(R.id.buttonSubmit);
		mSpinnerLocation = (Spinner)findViewById(R.id.spinnerLocation);
		mEditTextMessage = (EditText)findViewById(R.id.editTextMessage);
		mLinearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLocationLoading);
		mLinearLayoutLocationError = (LinearLayout)findViewById(R.id.linearLayoutLocationError);
		mImageViewLoading = (ImageView)findViewById(R.id.imageViewLocationLoading);
		
		Utils.setFont(this, (LinearLayout)findViewById(R.id.layout), 1);
		
		mBloodTypeAdapter = new BloodTypeSpinnerAdapter(this, android.R.id.text1, BloodType.getAllBloodTypes(false));
		mBloodTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerBloodType.setAdapter(mBloodTypeAdapter);
		
		mProgressDialogBuilder = (ProgressDialogFragment.ProgressDialogBuilder)ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("Requesting for blood")
				.setTitle("Please wait")
				.setRequestCode(REQUEST_PROGRESS_DIALOG);
		
		// Starts empty; GetAddressTask fills it, and validate refuses to submit while it has no
		// entries.
		mAddressAdapter = new AddressSpinnerAdapter(this, android.R.id.text1, new ArrayList<Place>());
		mAddressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerLocation.setAdapter(mAddressAdapter);
		
		// Entering the loading state here starts the rotate animation, which the found and
		// not-found branches later cancel through getAnimation.
		setLocationStatus(LOCATION_LOADING);
		
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Connects only when a location provider is enabled and no location has been obtained yet,
		// so coming back to the activity after a fix does not look the address up again.
		if(Utils.checkLocationProviderEnabled(this) && mCurrentLocation == null)
			mLocationClient.connect();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		// Updates are removed only over a live connection; disconnect then runs in every case.
		if(Utils.servicesConnected(this) && mLocationClient.isConnected())
			this.stopPeriodicUpdates();
		mLocationClient.disconnect();
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDisconnected() 
	{
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) 
	{
		
	}
	
	private void stopPeriodicUpdates()
	{
		mLocationClient.removeLocationUpdates(this);
	}
	
	private void startPeriodicUpdates()
	{
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onConnected(Bundle bundle) 
	{
		// Uses the last known location when there is one; with none, or while a lookup is already
		// running, it waits for periodic updates, which arrive in onLocationChanged.
		if(Utils.servicesConnected(this))
		{
			mCurrentLocation = mLocationClient.getLastLocation();
			if (mLoadingLocation || mCurrentLocation == null)
				startPeriodicUpdates();
			else
			{
				// Without a Geocoder the task is never started and the status stays at loading.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent())
				{
					mLoadingLocation = true;
					(new GetAddressTask(this)).execute(mCurrentLocation);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setLocationStatus(int locationStatus)
	{
		switch(locationStatus)
		{
			case LOCATION_FOUND:
				// Relies on the loading state having run first, because getAnimation returns the
				// animation that state started.
				mImageViewLoading.getAnimation().cancel();
				mLinearLayoutLocationError.setVisibility(View.GONE);
				mLinearLayoutLoading.setVisibility(View.GONE);
				mSpinnerLocation.setVisibility(View.VISIBLE);
				mLoadingLocation = false;
				break;
			case LOCATION_LOADING:
				mLinearLayoutLocationError.setVisibility(View.GONE);
				mLinearLayoutLoading.setVisibility(View.VISIBLE);
				mSpinnerLocation.setVisibility(View.GONE);
				mImageViewLoading.startAnimation(Utils.getRotateAnimation(null, 0));
				break;
			case LOCATION_NOT_FOUND:
				mImageViewLoading.getAnimation().cancel();
				mLinearLayoutLocationError.setVisibility(View.VISIBLE);
				mLinearLayoutLoading.setVisibility(View.GONE);
				mSpinnerLocation.setVisibility(View.GONE);
				mLoadingLocation = false;
				break;
		}
	}
	
	/**
	 * Shared click handler for the cancel and submit buttons, told apart by comparing the clicked
	 * view with the stored fields.
	 */
	public void btnClick(View v)
	{
		if(v == mButtonCancel)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(v == mButtonSave)
		{
			String ageString = mEditTextAge.getText().toString(); 
			// An empty age field stops submission before any other field is read.
			if(ageString != null && ageString.length() > 0)
			{
				mAge = Integer.parseInt(ageString);
				mBloodType = (BloodType)mSpinnerBloodType.getSelectedItem();
				mContactNumber = mEditTextContactNumber.getText().toString();
				mMessage = mEditTextMessage.getText().toString();
				
				// The signed-in user is read from the local database because makeExchanger sends
				// its user name with the request.
				DatabaseHelper db = new DatabaseHelper(this);
				db.open();
				mUser = db.getUser();
				db.close();
				
				// validate accepts 11 or 14 characters, and the three-character prefix turns an
				// 11-character number into 14, so every number sent has 14 characters.
				if(validate())
				{
					// Local numbers get the country code prepended
					if(mContactNumber.length() == 11)
						mContactNumber = "+88" + mContactNumber;
					makeExchanger();
				}
			}
			else
				Toast.makeText(this, "Please enter your age first", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Checks run in order and only the first failure is shown; for example, age 10 is rejected as
	 * too young even if the contact number is also empty. The length check counts characters, not
	 * digits.
	 */
	private boolean validate()
	{
		boolean ok = false;
		if(mAge <= 10)
			Toast.makeText(this, "You are too young to donate blood", Toast.LENGTH_LONG).show();
		else if(mContactNumber == null || mContactNumber.length() <= 0)
			Toast.makeText(this, "Please enter your contact number first", Toast.LENGTH_LONG).show();
		else if(mContactNumber.length() != 11 && mContactNumber.length() != 14)
			Toast.makeText(this, "Contact number must contain 11 or 14 digits", Toast.LENGTH_LONG).show();
		else if(mSpinnerLocation.getCount() <= 0)
			Toast.makeText(this, "Could not get your location", Toast.LENGTH_LONG).show();
		else
			ok = true;
		return ok;
	}
	
	/**
	 * Restarts the location lookup from a view click; when already connected it either geocodes
	 * the last known location or reconnects.
	 */
	@SuppressLint("NewApi")
	public void loadLocation(View v)
	{
		if(mLocationClient.isConnected())
		{
			mCurrentLocation = mLocationClient.getLastLocation();
			// No fix yet, or a lookup already running: reconnecting makes onConnected run again
			// and decide afresh.
			if(mLoadingLocation || mCurrentLocation == null)
			{
				mLocationClient.disconnect();
				mLocationClient.connect();
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent())
				{
					mLoadingLocation = true;
					(new GetAddressTask(this)).execute(mCurrentLocation);
				}
			}
		}
		else
			mLocationClient.connect();
		// Shown in every branch, including the one where nothing new starts because a lookup is
		// already under way.
		setLocationStatus(LOCATION_LOADING);
	}
	
	private void makeExchanger()
	{
		// Both response callbacks below dismiss this dialog.
		mProgressDialog = mProgressDialogBuilder.show();
		
		RequestParams params = ServerConstants.getBaseRequestParams();
		
		params.put("type", String.valueOf(BloodExchanger.EXCHANGER_TYPE_RECEIVER));
		params.put("blood_type", mBloodType.getBloodTypeString());
		params.put("age", String.valueOf(mAge));
		params.put("contact", mContactNumber);
		params.put("message", mMessage);
		// Coordinates are sent in microdegrees
		double latitude = 1000000*((Place)(mSpinnerLocation.getSelectedItem())).getAddress().getLatitude();
		double longitude = 1000000*((Place)(mSpinnerLocation.getSelectedItem())).getAddress().getLongitude();
		params.put("latitude", String.valueOf(latitude));
		params.put("longitude", String.valueOf(longitude));
		params.put("address", ((Place)(mSpinnerLocation.getSelectedItem())).toString());
		params.put("user_name", mUser.userName);
		
		client.post("https://api.bloodapp.example/json/blood/register_for_blood/", params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response) 
			{
				mProgressDialog.dismiss();
				try
				{
					// A success flag of 1 opens a yes/no dialog whose buttons call
					// onPositiveButtonClicked and onNegativeButtonClicked on this activity; any
					// other value shows the server's message and leaves the form open.
					if(response.getInt("success") == 1)
					{
						SimpleDialogFragment.createBuilder(RequestBloodActivity.this, getSupportFragmentManager())
										.setTitle("Request Complete")
										.setMessage("Do you want to find some donor nearby right now?")
										.setPositiveButtonText("Yes")
										.setNegativeButtonText("No")
										.show();
					}
					else
						Toast.makeText(RequestBloodActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
				}
				catch(JSONException e)
				{
					Toast.makeText(RequestBloodActivity.this, "Failed submitting information", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				super.onSuccess(response);
			}
			
			@Override
			public void onFailure(Throwable e, String response)
			{
				mProgressDialog.dismiss();
				Toast.makeText(RequestBloodActivity.this, "Failed submitting information", Toast.LENGTH_LONG).show();
				super.onFailure(e, response);
			}
		});
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		// The first fix ends both updates and the connection; a later fix needs loadLocation or
		// onStart to connect again.
		stopPeriodicUpdates();
		mLocationClient.disconnect();
		mCurrentLocation = location;
		if (!mLoadingLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent())
		{
			mLoadingLocation = true;
			(new GetAddressTask(this)).execute(mCurrentLocation);
		}
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode)
	{
		// Coordinates go to the donor list in plain degrees, unlike the microdegrees sent to the
		// server.
		Intent intent = new Intent(this, DonorListActivity.class);
		intent.putExtra(DonorListActivity.EXTRA_BLOOD_TYPE, mBloodType.toString());
		intent.putExtra(DonorListActivity.EXTRA_LATITUDE, ((Place)mSpinnerLocation.getSelectedItem()).getAddress().getLatitude());
		intent.putExtra(DonorListActivity.EXTRA_LONGITUDE, ((Place)mSpinnerLocation.getSelectedItem()).getAddress().getLongitude());
		startActivityForResult(intent, REQUEST_FIND_DONOR);
	}
	
	@Override
	public void onNegativeButtonClicked(int requestCode)
	{
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Whatever the donor list returns, the request has already been made, so the activity
		// closes with RESULT_OK.
		setResult(RESULT_OK);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Geocodes one location off the main thread and publishes the resulting addresses to the
	 * location spinner.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, List<Address>> 
	{
		Context mContext;
        public GetAddressTask(Context context) 
        {
            super();
            mContext = context;
        }

        @Override
        protected List<Address> doInBackground(Location... params) 
        {
        	List<Address> addresses = null;
        	Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        	
        	Location loc = params[0];
        	try 
        	{
        		// Asks for up to 5 addresses; on IOException or IllegalArgumentException addresses
        		// stays null.
        		addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 5);
        	} 
        	catch (IOException e1) 
        	{
        		e1.printStackTrace();
        	} 
        	catch (IllegalArgumentException e2) 
        	{
        		e2.printStackTrace();          
        	}
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) 
        {
        	// A null or empty list counts as not found; otherwise the spinner's previous entries
        	// are replaced, one Place per address.
        	if (addresses != null && addresses.size() > 0) 
        	{
        		mAddressAdapter.clear();
        		for(int i=0; i<addresses.size(); i++)
        			mAddressAdapter.add(new Place(addresses.get(i)));
        		mAddressAdapter.notifyDataSetChanged();
        		setLocationStatus(LOCATION_FOUND);
        	}
        	else
        		setLocationStatus(LOCATION_NOT_FOUND);
        }
    }
}
