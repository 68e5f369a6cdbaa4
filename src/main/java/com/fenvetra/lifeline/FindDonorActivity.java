/*
 * Lists the stored user's own blood requests and acts on the one chosen. onCreate reads the user
 * from DatabaseHelper and loads that user's requests through BloodExchanger.loadRequests into
 * RequestAdapter. Tapping a request that is not cancelled stores its index in mSelectedPosition
 * and opens a context menu, whose items cancel the request, mark it received or open
 * DonorListActivity for its blood type. Cancel and received share one progress dialog and set the
 * row's flag locally on success. When the adapter reports no pending request, a dialog offers to
 * create one through RequestBloodActivity, and a RESULT_OK from that finishes this screen with
 * RESULT_OK.
 */
package com.fenvetra.lifeline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.fenvetra.lifeline.adapter.RequestAdapter;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodExchanger;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindDonorActivity extends SherlockFragmentActivity implements AdapterView.OnItemLongClickListener, ISimpleDialogListener {

	/**
	 * The container holding the three overlays. showEmptyView makes it visible, and a load that
	 * returns rows hides it.
	 */
	private LinearLayout mEmptyView;
	private ListView mListView;
	private RequestAdapter mAdapter;
	private LinearLayout mLinearLayoutLoading;
	private LinearLayout mLinearLayoutError;
	private LinearLayout mLinearLayoutEmpty;
	private ImageView mImageViewLoading;
	private static final int EMPTY_LOADING = 1;
	private static final int EMPTY_ERROR = 2;
	private static final int EMPTY_NO_RESULT = 3;
	/**
	 * One dialog serves both cancel and received. Each call sets its own message before showing
	 * it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Request code for RequestBloodActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_BLOOD = 1;
	/**
	 * Written on a tap and read by the menu header and the menu handlers, so every menu action
	 * applies to the row tapped last.
	 */
	private int mSelectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_donor);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Please wait");
		mProgressDialog.setMessage("Cancelling request...");

		mLinearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
		mLinearLayoutError = (LinearLayout) findViewById(R.id.linearLayoutError);
		mLinearLayoutEmpty = (LinearLayout) findViewById(R.id.linearLayoutEmpty);
		mImageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);

		mEmptyView = (LinearLayout) findViewById(R.id.empty);
		mListView = (ListView) findViewById(R.id.list);

		mAdapter = new RequestAdapter(this, R.layout.list_my_requests, new ArrayList<BloodExchanger>());
		mListView.setAdapter(mAdapter);

		// Taps on cancelled requests are ignored. Any other tap records the row and opens the menu
		// for it.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BloodExchanger request = mAdapter.getItem(position);
				if (!request.isCancelled()) {
					mSelectedPosition = position;
					openContextMenu(mListView);
				}
			}

		});

		loadRequests();

		registerForContextMenu(mListView);
		// Long presses are consumed and close the menu, so only a plain tap opens it.
		mListView.setOnItemLongClickListener(this);
	}

	/*
	 * Called when the Activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/*
	 * Called when the Activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The final position is captured by the callback, which later flags that same adapter index.
	 */
	private void cancelRequest(final int position) {
		mProgressDialog.setMessage("Cancelling request...");
		mProgressDialog.show();
		mAdapter.getItem(position).cancelRequest(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// The dialog is dismissed before parsing, so it closes on every reply, including
				// malformed ones.
				mProgressDialog.cancel();
				try {
					if (json.getInt("success") == 1) {
						Toast.makeText(FindDonorActivity.this, "Cancelled", Toast.LENGTH_LONG).show();
						// Only the local flag changes. notifyDataSetChanged redraws the row, and
						// no reload happens.
						mAdapter.getItem(position).setCancelled(true);
						mAdapter.notifyDataSetChanged();
					} else {
						// The server's message is shown. If the success or message key is missing,
						// the catch below shows the network toast instead.
						Toast.makeText(FindDonorActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(FindDonorActivity.this, "Could not connect to the network", Toast.LENGTH_LONG).show();
				}
				super.onSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mProgressDialog.cancel();
				Toast.makeText(FindDonorActivity.this, "Could not connect to the network", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * Works the same way as cancelRequest, but sets the received flag.
	 */
	private void receivedBlood(final int position) {
		mProgressDialog.setMessage("Marking request as received...");
		mProgressDialog.show();
		mAdapter.getItem(position).receivedBlood(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				mProgressDialog.cancel();

				try {
					if (json.getInt("success") == 1) {
						mAdapter.getItem(position).setReceived(true);
						Toast.makeText(FindDonorActivity.this, "Request marked as received", Toast.LENGTH_LONG).show();
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(FindDonorActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(FindDonorActivity.this, "Could not connect to the network", Toast.LENGTH_LONG).show();
				}
				super.onSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mProgressDialog.cancel();
				Toast.makeText(FindDonorActivity.this, "Could not connect to the network", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * Only the blood type is passed. Because no coordinates are sent, DonorListActivity reads 0
	 * for both and finds the location itself.
	 */
	private void find_donors(int position) {
		Intent findDonors = new Intent(this, DonorListActivity.class);
		findDonors.putExtra(DonorListActivity.EXTRA_BLOOD_TYPE, mAdapter.getItem(position).getBloodType().toString());
		startActivity(findDonors);
	}

	private void loadRequests() {

		// The database is closed before the network call. Only the user's userName is used
		// afterwards.
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		User user = db.getUser();
		db.close();

		// With no stored user, the error layout is shown and no request is sent.
		if (user == null) {
			showEmptyView(EMPTY_ERROR);
		} else {
			showEmptyView(EMPTY_LOADING);
			BloodExchanger.loadRequests(user.userName, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					try {
						if (json.getInt("success") == 1) {
							JSONArray requests = json.getJSONArray("data");
							// Each row needs id, timestamp, blood_type, message, cancelled,
							// received and map_address. A missing key throws into the catch, which
							// shows the error layout while rows added earlier stay. A value of 1
							// for cancelled or received means true.
							for (int i = 0; i < requests.length(); i++) {
								BloodExchanger e = new BloodExchanger();
								e.setId(requests.getJSONObject(i).getLong("id"));
								e.setTimeText(requests.getJSONObject(i).getString("timestamp"));
								e.setBloodType(new BloodType(requests.getJSONObject(i).getString("blood_type")));
								e.setMessage(requests.getJSONObject(i).getString("message"));
								e.setCancelled(requests.getJSONObject(i).getInt("cancelled") == 1);
								e.setReceived(requests.getJSONObject(i).getInt("received") == 1);
								e.setLocation(requests.getJSONObject(i).getString("map_address"));

								mAdapter.add(e);
							}
							mAdapter.notifyDataSetChanged();
							// This runs after every successful load, including an empty one, and
							// shows the dialog whenever the adapter reports no pending request.
							checkHasCurrentRequest();
							// The overlay container is hidden only when at least one row arrived.
							if (requests.length() > 0) mEmptyView.setVisibility(View.GONE);
						} else {
							// Error code 39 shows the no-result layout and any other code shows
							// the error layout. If the error object is missing, the call throws
							// and the catch shows the error layout.
							if (json.getJSONObject("error").getInt("error_code") == 39) {
								showEmptyView(EMPTY_NO_RESULT);
							} else {
								showEmptyView(EMPTY_ERROR);
							}
						}
					} catch (Exception e) {
						showEmptyView(EMPTY_ERROR);
					}
					super.onSuccess(json);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					showEmptyView(EMPTY_ERROR);
					super.onFailure(error, content);
				}
			});
		}
	}

	private void checkHasCurrentRequest() {
		if (!mAdapter.hasPendingRequest()) {
			// The Yes button goes to onPositiveButtonClicked and the No button to
			// onNegativeButtonClicked.
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle("No Pending Reuqest")
					.setMessage("There are no requests pending. To find donors, you must request for blood.").setPositiveButtonText("Yes")
					.setNegativeButtonText("No").show();
		}
	}

	/**
	 * "Yes" on the no-pending-request dialog creates a request.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Null is passed because no view is involved, and createRequest does not read its
		// argument.
		createRequest(null);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	/**
	 * Takes a View so it can serve as a layout click handler.
	 */
	public void createRequest(View v) {
		Intent request = new Intent(this, RequestBloodActivity.class);
		startActivityForResult(request, REQUEST_BLOOD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK for REQUEST_BLOOD closes this screen, and it passes RESULT_OK on to
		// whichever screen opened this one.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_BLOOD) {
				setResult(RESULT_OK);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.find_donor_context_menu, menu);
		// The header names the blood type of the row stored by the last tap.
		menu.setHeaderTitle(mAdapter.getItem(mSelectedPosition).getBloodType() + " blood");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cancel and received return straight away, find_donors falls through to the shared return
		// true, and unknown items go to super.
		switch (item.getItemId()) {
		case R.id.cancel_request:
			cancelRequest(mSelectedPosition);
			return true;
		case R.id.received_blood:
			receivedBlood(mSelectedPosition);
			return true;
		case R.id.find_donors:
			find_donors(mSelectedPosition);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unlike the version in DonorListActivity, this one also makes the container visible before
	 * choosing which overlay to show.
	 */
	public void showEmptyView(int emptyType) {
		mEmptyView.setVisibility(View.VISIBLE);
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
	 * Reloads without clearing the adapter, so rows already present stay and the new response's
	 * rows are appended after them.
	 */
	public void tryAgain(View v) {
		loadRequests();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		closeContextMenu();
		return true;
	}
}
