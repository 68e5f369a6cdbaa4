/*
 * Lists blood receivers for the blood type chosen in a spinner, loading them through
 * ExchangerAdapter once the device's location is known. onStart checks the network and connects
 * the LocationClient. onConnected uses the last known location or, if there is none, starts
 * periodic updates. The first location to arrive is handed to the adapter, which refreshes. After
 * a fix from onLocationChanged, updates stop and the client disconnects. showEmptyError switches
 * the visible panel among loading, connection error and no results. Tapping a row opens the
 * receiver profile with the row id and the current coordinates.
 */
package com.fenvetra.lifeline;

import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.fenvetra.lifeline.adapter.BloodTypeSpinnerAdapter;
import com.fenvetra.lifeline.adapter.ExchangerAdapter;
import com.fenvetra.lifeline.fragment.ErrorDialogFragment;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodType;

import java.util.ArrayList;

public class BloodReceiverActivity extends SherlockFragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, LocationListener {

	// Displayed states

	public static final int ERROR_LOADING = 1;
	/**
	 * These values are the modes for showEmptyError; any other int matches no case and changes
	 * nothing.
	 */
	public static final int ERROR_NO_CONNECTION = 2;
	public static final int ERROR_NO_ERROR = 3;
	public static final int ERROR_NO_RESULT = 4;

	private Spinner mSpinnerBloodType;
	private ListView mListView;
	private ExchangerAdapter mAdapter;
	private LinearLayout mLinearLayoutError;
	private BloodTypeSpinnerAdapter mBloodTypeSpinnerAdapter;
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	/**
	 * Stays null until onConnected gets a last location or onLocationChanged delivers one;
	 * tryAgain and onItemSelected branch on this.
	 */
	private Location mCurrentLocation;
	/**
	 * The spinner fires onItemSelected once after the setup in onCreate, so this flag lets that
	 * first call skip the refresh and makes later calls count as user choices.
	 */
	private boolean mIsItemSelectedByUser = false;
	private LinearLayout mLinearLayoutLoading;
	private ImageView mImageViewLoading;
	private TextView mTextViewLoadingMessage;
	private LinearLayout mLinearLayoutEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blood_receiver);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSpinnerBloodType = (Spinner) findViewById(R.id.spinnerBloodType);
		mListView = (ListView) findViewById(R.id.listViewReceiver);
		mLinearLayoutError = (LinearLayout) findViewById(R.id.linearLayoutError);
		mLinearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
		mImageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);

		// The list shows this view whenever the adapter holds no rows, such as before the first
		// load finishes.
		mListView.setEmptyView(findViewById(R.id.emptyView));
		mListView.setOnItemClickListener(this);

		mTextViewLoadingMessage = (TextView) findViewById(R.id.textViewLoadingMessage);
		mLinearLayoutEmpty = (LinearLayout) findViewById(R.id.linearLayoutEmpty);

		Utils.setFont(this, mSpinnerBloodType, 1);

		mAdapter = new ExchangerAdapter(this, R.layout.list_receiver, 0,
				new ArrayList<>());

		mListView.setAdapter(mAdapter);
		
		// The screen starts in the loading state because no location is known yet.
		showEmptyError(ERROR_LOADING);

		mLocationRequest = LocationRequest.create();

		// Updates are asked for every 5000 ms at balanced power accuracy; in practice only the
		// first one is used, since onLocationChanged stops them.
		mLocationRequest.setInterval(5000);
		mLocationRequest
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		// Set the fastest update interval to 1 second.
		mLocationRequest.setFastestInterval(1000);

		// The activity serves as both connection callback and failure listener; connecting waits
		// until onStart.
		mLocationClient = new LocationClient(this, this, this);

		mBloodTypeSpinnerAdapter = new BloodTypeSpinnerAdapter(this,
				android.R.id.text1, BloodType.getAllBloodTypes(true));

		mSpinnerBloodType.setOnItemSelectedListener(this);

		mBloodTypeSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerBloodType.setAdapter(mBloodTypeSpinnerAdapter);

		mSpinnerBloodType.setSelection(0);

		// The adapter gets the initial type directly here, before the spinner's first
		// onItemSelected call arrives.
		mAdapter.setBloodType((BloodType) mSpinnerBloodType.getSelectedItem());

	}

	@Override
	protected void onStart() {

		// With no network the client is not connected, so the error panel stays up until tryAgain
		// runs.
		if (!Utils.isConnectingToInternet(this)) {
			showEmptyError(ERROR_NO_CONNECTION);
		} else {
			mLocationClient.connect();
		}

		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {

		// Stops any load the adapter has under way when the activity leaves the foreground.
		mAdapter.cancelLoading();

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
			stopPeriodicUpdates();
		}
		/*
		 * After disconnect() is called, the client is considered "dead".
		 */
		mLocationClient.disconnect();

		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * ERROR_NO_ERROR only stops the loading animation and leaves every panel's visibility as it
	 * was.
	 */
	public void showEmptyError(int mode) {
		switch (mode) {
		case ERROR_LOADING:
			mLinearLayoutLoading.setVisibility(View.VISIBLE);
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			mImageViewLoading
					.startAnimation(Utils.getRotateAnimation(null, 0));
			break;
		case ERROR_NO_CONNECTION:
			mLinearLayoutLoading.setVisibility(View.GONE);
			mLinearLayoutError.setVisibility(View.VISIBLE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			if (mImageViewLoading.getAnimation() != null)
				mImageViewLoading.getAnimation().cancel();
			break;
		case ERROR_NO_RESULT:
			mLinearLayoutLoading.setVisibility(View.GONE);
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.VISIBLE);
			if (mImageViewLoading.getAnimation() != null)
				mImageViewLoading.getAnimation().cancel();
			break;
		case ERROR_NO_ERROR:
			if (mImageViewLoading.getAnimation() != null)
				mImageViewLoading.getAnimation().cancel();
			break;
		}
	}

	/**
	 * If no location is known yet, reconnecting restarts the onConnected path. Otherwise the
	 * adapter refreshes only when it has no rows, so results already shown are not reloaded.
	 */
	public void tryAgain(View view) {
		if (mCurrentLocation == null)
			mLocationClient.connect();
		else {
			setLoadingMessage("Loading receivers");
			if (mAdapter.getCount() <= 0) {
				mAdapter.setCurrentLocation(mCurrentLocation);
				mAdapter.refresh();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called by the LocationClient when connect fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// If Google Play services can resolve the error
		if (connectionResult.hasResolution()) {
			try {
				/*
				 * Start an Activity that tries to resolve the error. The
				 * Google Play services Activity returns a result to
				 * onActivityResult.
				 */
				connectionResult.startResolutionForResult(this, 9000);

				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */

			} catch (IntentSender.SendIntentException e) {

				e.printStackTrace();
			}
		} else {

			/*
			 * If no resolution is available, get the error dialog for the given
			 * error code and display it in an error dialog.
			 */
			ErrorDialogFragment.showErrorDialog(this,
					connectionResult.getErrorCode());
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Check that Google Play services is available
		if (Utils.servicesConnected(this)) {
			// getLastLocation can return null, for example when no fix has been cached, which is
			// why the else branch falls back to periodic updates.
			mCurrentLocation = mLocationClient.getLastLocation();
			if (mCurrentLocation != null) {
				setLoadingMessage("Loading receivers");
				// The count check makes the first location trigger a load, while a later call with
				// rows already present only updates the message.
				if (mAdapter.getCount() <= 0) {
					mAdapter.setCurrentLocation(mCurrentLocation);
					mAdapter.refresh();
				}
			} else
				startPeriodicUpdates();

		}
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopPeriodicUpdates() {
		mLocationClient.removeLocationUpdates(this);
	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Each result arrives in onLocationChanged, which ends these updates after the first one.
	 */
	private void startPeriodicUpdates() {

		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Intent intent = new Intent(this, BloodReceiverProfileActivity.class);
		// The id is the row id supplied by ExchangerAdapter, passed on as the exchange id.
		intent.putExtra(BloodReceiverProfileActivity.EXTRA_EXCHANGE_ID, id);
		intent.putExtra(BloodReceiverProfileActivity.EXTRA_CURRENT_LATITUDE, mCurrentLocation.getLatitude());
		intent.putExtra(BloodReceiverProfileActivity.EXTRA_CURRENT_LONGITUDE, mCurrentLocation.getLongitude());
		startActivity(intent);
	}

	public void setLoadingMessage(String message) {
		mTextViewLoadingMessage.setText(message);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		// The type is rebuilt from the row id rather than taken from the selected item.
		BloodType bloodType = new BloodType(id);
		mAdapter.setBloodType(bloodType);
		if (mCurrentLocation != null) {
			// Example: the initial selection from onCreate arrives with the flag false and only
			// sets the type. A later user pick with a location refreshes at once. A pick made
			// before any location only stores the type, which the adapter uses when the first
			// location triggers its refresh.
			if (mIsItemSelectedByUser)
				mAdapter.refresh();
		}
		mIsItemSelectedByUser = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// This replaces any earlier location, and the loading message is updated even when no
		// refresh follows.
		mCurrentLocation = location;
		setLoadingMessage("Loading receivers");
		if (mAdapter.getCount() <= 0) {
			mAdapter.setCurrentLocation(mCurrentLocation);
			mAdapter.refresh();
		}
		// Tracking is one-shot: after this first fix, updates are removed and the client
		// disconnects. onStop then finds it not connected and only calls disconnect again.
		stopPeriodicUpdates();
		mLocationClient.disconnect();
		
	}
}
