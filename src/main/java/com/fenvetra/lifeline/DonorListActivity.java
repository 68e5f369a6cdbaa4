/*
 * Shows nearby blood donors for one blood type. Coordinates come from the launching intent. When
 * both are zero, onStart connects a Play Services location client, and onConnected or
 * onLocationChanged fills in the coordinates from the last known fix or from one update before
 * calling loadDonors. loadDonors posts the location, blood type and paging values to the server
 * and adds each returned user's phone and id to DonorAdapter, while three overlay layouts switch
 * between loading, error and no-result. mLoaded stops onStart from repeating the query when the
 * coordinates came from the intent, and tryAgain clears the list and queries again.
 */
package com.fenvetra.lifeline;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListActivity;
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
import com.fenvetra.lifeline.adapter.DonorAdapter;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonorListActivity extends SherlockListActivity implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Static, so one HTTP client serves every instance of this activity.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_BLOOD_TYPE = "blood_type";
	private BloodType mBloodType;
	private DonorAdapter mAdapter;
	private LinearLayout mLinearLayoutLoading;
	private LinearLayout mLinearLayoutError;
	private LinearLayout mLinearLayoutEmpty;
	private LocationRequest mLocationRequest;
	private ImageView mImageViewLoading;
	private double mCurrentLatitude;
	private double mCurrentLongitude;
	private LocationClient mLocationClient;
	/**
	 * False when the device reports no phone radio; handed to DonorAdapter when it is built.
	 */
	private boolean mCanCall;
	/**
	 * Set at the start of loadDonors. onStart checks it only on the path where coordinates came
	 * from the intent, so coming back to the screen does not fetch again.
	 */
	private boolean mLoaded = false;

	/**
	 * Keys for showEmptyView. Their numbers differ from the EMPTY_TYPE_* keys below, so each set
	 * must go with its own method: EMPTY_LOADING (1) passed to setEmptyView would show the
	 * no-result layout.
	 */
	private static final int EMPTY_LOADING = 1;
	private static final int EMPTY_ERROR = 2;
	private static final int EMPTY_NO_RESULT = 3;

	/**
	 * Keys for setEmptyView, the method this class itself calls.
	 */
	private static final int EMPTY_TYPE_NO_RESULT = 1;
	private static final int EMPTY_TYPE_LOADING = 2;
	private static final int EMPTY_TYPE_ERROR = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donor_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mBloodType = new BloodType(getIntent().getStringExtra(EXTRA_BLOOD_TYPE));
		// A missing extra reads as 0, and the code treats both coordinates at 0 as having no
		// location yet.
		mCurrentLatitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
		mCurrentLongitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
		// The location client is built unless both coordinates are positive. For example, latitude
		// 12.3 with longitude 77.6 skips it, while 0 with 0 builds it. onConnected replaces this
		// request with a new one that has the same settings before asking for updates.
		if (!(mCurrentLatitude > 0 && mCurrentLongitude > 0)) {
			mLocationRequest = LocationRequest.create();

			mLocationRequest.setInterval(5 * 1000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			mLocationRequest.setFastestInterval(1 * 1000);
			mLocationClient = new LocationClient(this, this, this);
		}

		mLinearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
		mLinearLayoutError = (LinearLayout) findViewById(R.id.linearLayoutError);
		mLinearLayoutEmpty = (LinearLayout) findViewById(R.id.linearLayoutEmpty);
		mImageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);

		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony radio.
		if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			mCanCall = false;
		} else {
			mCanCall = true;
		}

		// The adapter starts empty. Rows are added only from the loadDonors response.
		mAdapter = new DonorAdapter(this, R.layout.list_donor, new ArrayList<User>(), mCanCall);
		setListAdapter(mAdapter);

		// The loading overlay stays up until a response or failure changes it.
		setEmptyView(EMPTY_TYPE_LOADING);
	}

	/*
	 * Called when the Activity becomes visible.
	 */
	@Override
	protected void onStart() {
		// Connect the client.
		if (mCurrentLatitude == 0 && mCurrentLongitude == 0) {
			// With no coordinates, the query waits for the location callbacks. With coordinates
			// from the intent, it runs once.
			mLocationClient.connect();
		} else {
			if (!mLoaded) loadDonors();
		}
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/*
	 * Called when the Activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		// If the client is connected
		if (mLocationClient != null && mLocationClient.isConnected()) {
			// Disconnecting when the screen is hidden pairs with the connect in onStart.
			mLocationClient.disconnect();
		}
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Shows exactly one of the three overlays for a known key. It starts the spinner animation for
	 * loading and cancels it for the other two. Any other value changes nothing.
	 */
	private void setEmptyView(int emptyType) {
		switch (emptyType) {
		case EMPTY_TYPE_NO_RESULT:
			mLinearLayoutLoading.setVisibility(View.GONE);
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.VISIBLE);
			if (mImageViewLoading.getAnimation() != null) {
				mImageViewLoading.getAnimation().cancel();
			}
			break;
		case EMPTY_TYPE_LOADING:
			mLinearLayoutLoading.setVisibility(View.VISIBLE);
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			mImageViewLoading.startAnimation(Utils.getRotateAnimation(null, 0));
			break;
		case EMPTY_TYPE_ERROR:
			mLinearLayoutLoading.setVisibility(View.GONE);
			mLinearLayoutError.setVisibility(View.VISIBLE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			if (mImageViewLoading.getAnimation() != null) {
				mImageViewLoading.getAnimation().cancel();
			}
			break;
		}
	}

	private void loadDonors() {
		// Set before the request is sent, so an onStart while the request is pending does not
		// start a second query.
		mLoaded = true;
		setEmptyView(EMPTY_TYPE_LOADING);
		RequestParams params = ServerConstants.getBaseRequestParams();
		// Degrees are scaled by 1E6 and sent as the double's string form. For example, 12.345678
		// becomes "1.2345678E7".
		params.put("latitude", String.valueOf(mCurrentLatitude * 1E6));
		params.put("longitude", String.valueOf(mCurrentLongitude * 1E6));
		params.put("blood_type", mBloodType.toString());
		// Only the first page is asked for, at offset 0 with a limit of 10. Nothing here requests
		// later pages.
		params.put("offset", "0");
		params.put("limit", "10");
		client.post("https://api.donorapp.example/json/user/nearby_users", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					// Any success value other than 1 shows the error layout and adds no rows.
					if (json.getInt("success") == 1) {
						JSONArray array = json.getJSONArray("data");
						User user;
						for (int i = 0; i < array.length(); i++) {
							user = new User();
							// Each row must carry a string phone and a long id. A missing or
							// mistyped key throws a JSONException, which is handled below.
							user.phone = array.getJSONObject(i).getString("phone");
							user.id = array.getJSONObject(i).getLong("id");
							mAdapter.add(user);
						}
						// An empty data array switches the overlay to no-result.
						if (array.length() == 0) {
							setEmptyView(EMPTY_TYPE_NO_RESULT);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						setEmptyView(EMPTY_TYPE_ERROR);
					}
				} catch (JSONException e) {
					// A missing key or a wrong type in any row shows the error layout. Rows added
					// before the failure stay in the list until tryAgain clears it.
					setEmptyView(EMPTY_TYPE_ERROR);
					e.printStackTrace();
				}
				super.onSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A network or HTTP failure leaves the list untouched and shows the error layout.
				setEmptyView(EMPTY_TYPE_ERROR);
				super.onFailure(error, content);
			}

		});
	}

	/**
	 * Does the same work as setEmptyView but is keyed by the EMPTY_* constants.
	 */
	public void showEmptyView(int emptyType) {
		switch (emptyType) {
		case EMPTY_LOADING:
			mLinearLayoutLoading.setVisibility(View.VISIBLE);
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			mImageViewLoading.startAnimation(Utils.getRotateAnimation(null, 0));
			break;
		case EMPTY_ERROR:
			mLinearLayoutLoading.setVisibility(View.GONE);
			mLinearLayoutError.setVisibility(View.VISIBLE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			if (mImageViewLoading.getAnimation() != null) {
				mImageViewLoading.getAnimation().cancel();
			}
			break;
		case EMPTY_NO_RESULT:
			mLinearLayoutLoading.setVisibility(View.GONE);
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.VISIBLE);
			if (mImageViewLoading.getAnimation() != null) {
				mImageViewLoading.getAnimation().cancel();
			}
			break;
		}
	}

	/**
	 * Takes a View so it can serve as a layout click handler. It clears the list and queries again
	 * without the mLoaded check.
	 */
	public void tryAgain(View v) {
		// Clearing first keeps rows from the previous attempt from being repeated when the new
		// response appends its rows.
		mAdapter.clear();
		loadDonors();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only a fix that arrives while both coordinates are still zero starts a query. A later
		// fix after loadDonors has run changes nothing.
		if (mCurrentLatitude == 0 && mCurrentLongitude == 0) {
			mCurrentLatitude = location.getLatitude();
			mCurrentLongitude = location.getLongitude();
			loadDonors();
		}
		// Updates are removed after the first callback, so at most one fix is ever used.
		mLocationClient.removeLocationUpdates(this);
	}

	/**
	 * A failed connection is ignored, so the loading overlay stays up.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button finishes this screen.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConnected(Bundle arg0) {
		// getLastLocation can return null when no fix is known. In that case, or when coordinates
		// are already set, the code asks for updates instead, using a 5 s interval and a 1 s
		// fastest interval.
		Location location = mLocationClient.getLastLocation();
		if (location != null && mCurrentLatitude == 0 && mCurrentLongitude == 0) {
			mCurrentLatitude = location.getLatitude();
			mCurrentLongitude = location.getLongitude();
			loadDonors();
		} else {
			mLocationRequest = LocationRequest.create();

			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			mLocationRequest.setInterval(5 * 1000);
			mLocationRequest.setFastestInterval(1 * 1000);
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	/**
	 * Nothing is done on disconnect. onStop has already disconnected the client by then.
	 */
	@Override
	public void onDisconnected() {
	}
}
