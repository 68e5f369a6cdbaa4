/*
 * Shows the signed-in user's message threads in a list and opens a conversation when one is
 * tapped. Each onStart reads the user from the local database and posts one request for that
 * user's threads through the shared static client. loadThreads maps each JSON entry into a Thread
 * and adds it to the adapter. setEmptyView switches between three panels (loading, no messages,
 * error) inside the list's empty view, so whichever panel is active only appears while the adapter
 * holds no rows. tryAgain repeats the same load from a View callback.
 */
package com.fenvetra.lifeline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.adapter.ThreadAdapter;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.Thread;
import com.fenvetra.lifeline.object.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadActivity extends SherlockListActivity {
	
	private ImageView mImageViewLoading;
	private LinearLayout mLinearLayoutLoading;
	private LinearLayout mLinearLayoutEmpty;
	private LinearLayout mLinearLayoutError;
	
	/**
	 * Codes passed to setEmptyView to pick the visible panel; any other value leaves all panels as
	 * they are.
	 */
	private static final int EMPTY_LOADING = 1;
	private static final int EMPTY_NO_MESSAGE = 2;
	private static final int EMPTY_ERROR = 3;
	
	/**
	 * Static, so one client instance serves every instance of this activity.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private View mEmptyView;
	
	private ThreadAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The adapter starts empty and is filled only when the server reply arrives in
		// loadThreads.
		mAdapter = new ThreadAdapter(this, R.layout.list_message, new ArrayList<Thread>());
		setListAdapter(mAdapter);
		
		mLinearLayoutError = (LinearLayout) findViewById(R.id.linearLayoutError);
		mLinearLayoutEmpty = (LinearLayout) findViewById(R.id.linearLayoutEmpty);
		mLinearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
		
		mImageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
		
		mEmptyView = findViewById(android.R.id.empty);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Thread selectedThread = mAdapter.getItem(position);
		
		Intent message = new Intent(ThreadActivity.this, MessageActivity.class);
		message.putExtra("exchange_id", selectedThread.getExchangeId());
		message.putExtra("sender_id", selectedThread.getSenderUserName());
		message.putExtra("receiver_id", selectedThread.getReceiverUserName());
		startActivity(message);
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onStart() {
		// Attached before loading starts, so the loading panel is on screen while the list is
		// still empty.
		getListView().setEmptyView(mEmptyView);
		// Runs on every start, so coming back from a conversation fetches the thread list again.
		loadThreads();
		
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
		if (client != null) {
			client.cancelRequests(ThreadActivity.this, true);
		}
		super.onPause();
	}
	
	private void loadThreads() {
		setEmptyView(EMPTY_LOADING);
		
		// The user comes from the local database on each load; if none is stored, the error panel
		// shows and no request is sent.
		DatabaseHelper dbHelper = new DatabaseHelper(ThreadActivity.this);
		dbHelper.open();
		final User user = dbHelper.getUser();
		dbHelper.close();
		
		if (user == null) {
			setEmptyView(EMPTY_ERROR);
			return;
		}
		
		String url = "https://api.bloodbank.example/json/message/get_threads";
		RequestParams params = ServerConstants.getBaseRequestParams();
		// Offset and limit are fixed, so only the first 20 threads are ever requested from this
		// screen.
		params.put("offset", "0");
		params.put("limit", "20");
		params.put("user_name", user.userName);
		
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject obj) {
				try {
					// Only success equal to 1 is read as data; any other value shows the error
					// panel, and a missing key makes getInt throw into the catch below.
					if (obj.getInt("success") == 1) {
						JSONArray threads = obj.getJSONArray("data");
						
						// Cleared before adding so a retry or a restart does not duplicate rows.
						mAdapter.clear();
						
						for (int i = 0; i < threads.length(); i++) {
							JSONObject jsonThread = threads.getJSONObject(i);
							Thread thread = new Thread();
							thread.setExchangeId(jsonThread.getLong("exchange_id"));
							thread.setMessage(jsonThread.getString("message"));
							thread.setTimeString(jsonThread.getString("timestamp"));
							thread.setReceiverId(jsonThread.getLong("receiver_id"));
							thread.setReceiverUserName(jsonThread.getString("receiver_user_name"));
							thread.setReceiverFullName(jsonThread.getString("receiver_full_name"));
							thread.setSenderId(jsonThread.getLong("sender_id"));
							thread.setSenderUserName(jsonThread.getString("sender_user_name"));
							thread.setSenderFullName(jsonThread.getString("sender_full_name"));
							thread.setBloodType(new BloodType(jsonThread.getString("blood_type")));
							
							// Picks the other party for display: if the current user is the
							// receiver, the name, id and user name come from the sender fields,
							// otherwise from the receiver fields. Example: user "ana" receiving
							// from "ben" gets a row showing ben.
							if (jsonThread.getString("receiver_user_name").equals(user.userName)) {
								thread.setFullName(jsonThread.getString("sender_full_name"));
								thread.setUserId(jsonThread.getLong("sender_id"));
								thread.setUserName(jsonThread.getString("sender_user_name"));
							} else {
								thread.setFullName(jsonThread.getString("receiver_full_name"));
								thread.setUserId(jsonThread.getLong("receiver_id"));
								thread.setUserName(jsonThread.getString("receiver_user_name"));
							}
							
							mAdapter.add(thread);
						}
						
						mAdapter.notifyDataSetChanged();
						// Set even when rows were added; the no-messages panel only shows if the
						// list is actually empty.
						setEmptyView(EMPTY_NO_MESSAGE);
					} else {
						setEmptyView(EMPTY_ERROR);
					}
				} catch (Exception e) {
					// Any parse failure, such as a missing field in one entry, shows the error
					// panel; threads added before the failing entry stay in the adapter.
					setEmptyView(EMPTY_ERROR);
				}
				
				super.onSuccess(statusCode, obj);
			}
			
			@Override
			public void onFailure(Throwable e, String s) {
				setEmptyView(EMPTY_ERROR);
				super.onFailure(e, s);
			}
		});
	}
	
	public void tryAgain(View v) {
		loadThreads();
	}
	
	/**
	 * The loading case starts the rotate animation on the image, and the other two cases stop it.
	 */
	private void setEmptyView(int type) {
		switch (type) {
		case EMPTY_LOADING:
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			mLinearLayoutLoading.setVisibility(View.VISIBLE);
			mImageViewLoading.startAnimation(Utils.getRotateAnimation(null, 0));
			break;
		case EMPTY_NO_MESSAGE:
			mLinearLayoutError.setVisibility(View.GONE);
			mLinearLayoutEmpty.setVisibility(View.VISIBLE);
			mLinearLayoutLoading.setVisibility(View.GONE);
			// getAnimation is null if no animation has been set on the image, so the cancel is
			// guarded.
			if (mImageViewLoading.getAnimation() != null)
				mImageViewLoading.getAnimation().cancel();
			break;
		case EMPTY_ERROR:
			mLinearLayoutError.setVisibility(View.VISIBLE);
			mLinearLayoutEmpty.setVisibility(View.GONE);
			mLinearLayoutLoading.setVisibility(View.GONE);
			if (mImageViewLoading.getAnimation() != null)
				mImageViewLoading.getAnimation().cancel();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up in the action bar simply finishes this activity and returns to the previous
			// screen.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
