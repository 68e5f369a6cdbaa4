/*
 * Paged list of blood receivers near a location for a chosen blood type. getView asks for the next
 * page when a row near the end is drawn, if no load is running, more results remain, location and
 * blood type are set, and the mLeftToAdd countdown has run out. loadExchangers posts the query,
 * appends the parsed BloodExchanger rows to the shared list and reports its state through the
 * owning BloodReceiverActivity's showEmptyError. refresh clears everything and starts again at
 * offset 0.
 */
package com.fenvetra.lifeline.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.BloodReceiverActivity;
import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodExchanger;
import com.fenvetra.lifeline.object.BloodType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ArrayAdapter for blood exchanger item to be used on the blood exchanger list
 */
public class ExchangerAdapter extends ArrayAdapter<BloodExchanger> {
	
	private int mResource;
	private BloodReceiverActivity mContext;
	private List<BloodExchanger> mExchangers;
	
	/**
	 * A row counts as near the end when fewer than this many rows follow it. With 20 rows,
	 * positions 15 to 19 qualify, since 19 - 15 = 4 < 5.
	 */
	private static final int MIN_DISTANCE_TO_END_OF_LIST = 5;
	
	/**
	 * Page size; a page shorter than this means there are no more results.
	 */
	private static final int LIMIT = 20;
	
	/**
	 * Static, so the client is shared by every adapter instance; cancelLoading cancels its
	 * requests by context.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	private int mLimit = LIMIT;
	private int mOffset = 0;
	private boolean mLoading;
	
	/**
	 * Set by a short page or by error code 30, and it blocks further page loads until refresh
	 * resets it.
	 */
	public boolean mNoMoreResult = false;
	
	private Location mCurrentLocation;
	private BloodType mBloodType;
	
	/**
	 * Set to the size of the last page and reduced by one on every getView call, so no new page is
	 * requested until that many rows have been drawn since the page arrived; it can go below zero.
	 */
	private int mLeftToAdd = 0;
	
	/**
	 * Stays true until a load leaves the list non-empty; while true, loadExchangers does not show
	 * the action-bar progress indicator.
	 */
	public boolean mFirstLoad;
	
	/**
	 * Create a new ExchangerAdapter with a given list of BloodExchanger
	 * @param context Context of the current activity
	 * @param resource The layout resource for BloodExchanger item
	 * @param textViewResourceId Id of the TextView within the layout
	 * @param exchangers List of BloodExchanger
	 */
	public ExchangerAdapter(Context context, int resource, int textViewResourceId, List<BloodExchanger> exchangers) {
		super(context, resource, textViewResourceId, exchangers);
		mResource = resource;
		// The cast throws ClassCastException for any context other than BloodReceiverActivity.
		mContext = (BloodReceiverActivity) context;
		mExchangers = exchangers;
		mFirstLoad = true;
	}
	
	@Override
	public int getCount() {
		return mExchangers != null ? mExchangers.size() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		return mExchangers != null ? mExchangers.get(position).getId() : 0;
	}
	
	private static class ViewHolder {
		protected TextView name;
		protected TextView location;
		protected TextView bloodType;
		protected TextView time;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mLeftToAdd--;
		if (mNoMoreResult == false && closeToEnd(position) && mLoading == false && mCurrentLocation != null && mBloodType != null && mLeftToAdd <= 0) {
			// The next page starts right after the last row held; for example, with 20 rows the
			// offset is 20.
			mOffset = getCount();
			loadExchangers(mOffset, mLimit);
		}
		
		if (convertView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			convertView = inflater.inflate(mResource, null);
			// Fonts are applied only when a view is inflated; recycled views keep them.
			Utils.setFont(mContext, (LinearLayout)convertView, 1);

		    ViewHolder viewHolder = new ViewHolder();        
		    viewHolder.name = (TextView) convertView.findViewById(R.id.textViewName);
		    viewHolder.location = (TextView) convertView.findViewById(R.id.textViewLocation);
		    viewHolder.bloodType = (TextView) convertView.findViewById(R.id.textViewBloodType);
		    viewHolder.time = (TextView) convertView.findViewById(R.id.textViewTime);
		    
		    Utils.setFont(mContext, viewHolder.name, 2);
		    Utils.setFont(mContext, viewHolder.bloodType, 2);
		    
		    convertView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.name.setText(mExchangers.get(position).getUserName());
		viewHolder.location.setText(mExchangers.get(position).getLocation());
		viewHolder.bloodType.setText(mExchangers.get(position).getBloodType().getBloodTypeString());
		viewHolder.time.setText(mExchangers.get(position).getReadableTime());

	    return convertView;
	}

	private boolean closeToEnd(int position) {
		return (getCount() -1 - position < MIN_DISTANCE_TO_END_OF_LIST);
	}
	
	/**
	 * Must be set before refresh or paging, because loadExchangers reads the coordinates without a
	 * null check.
	 */
	public void setCurrentLocation(Location location) {
		mCurrentLocation = location;
	}
	
	/**
	 * Also needed before refresh, since loadExchangers reads its code without a null check.
	 */
	public void setBloodType(BloodType bloodType) {
		mBloodType = bloodType;
	}
	
	public void refresh() {
		mExchangers.clear();
		// Notifying right after the clear removes the old rows at once, before the new page
		// arrives.
		notifyDataSetChanged();
		mNoMoreResult = false;
		mOffset = 0;
		mLimit = LIMIT;
		loadExchangers(mOffset, mLimit);
		
		// Switches the activity to its loading state and message while the first page is
		// requested.
		mContext.showEmptyError(BloodReceiverActivity.ERROR_LOADING);
		mContext.setLoadingMessage("Loading receivers");
	}
	
	public void cancelLoading() {
		if (client != null) {
			client.cancelRequests(mContext, true);
		}
	}
	
	private void loadExchangers(int offset, int limit) {
		mLoading = true;
		
		if (!mFirstLoad) {
			mContext.setSupportProgressBarIndeterminateVisibility(true);
		}
		mContext.showEmptyError(BloodReceiverActivity.ERROR_LOADING);
		String url = "https://api.bloodbank.example/json/blood/get_receivers";
		RequestParams params = ServerConstants.getBaseRequestParams();
		// Degrees are multiplied by 1e6 and sent as decimal strings; for example, 3.5 becomes
		// "3500000.0".
		params.put("latitude", String.valueOf(mCurrentLocation.getLatitude()*1e6));
		params.put("longitude", String.valueOf(mCurrentLocation.getLongitude()*1e6));
		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));
		params.put("blood_type", String.valueOf(mBloodType.getBloodType()));
		
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				// onFinish clears the flag after success or failure, so a failed page can be
				// requested again by scrolling.
				mLoading = false;
				super.onFinish();
			}
			@Override
			public void onSuccess(int statusCode, JSONObject obj) {
				try {
					if (obj.getInt("success") == 1) {
						JSONArray bloodExchangers = obj.getJSONArray("data");
						// Restarts the countdown that getView uses before it asks for another
						// page.
						mLeftToAdd = bloodExchangers.length();
						// For example, 12 rows is less than 20, so no further pages are requested.
						if (bloodExchangers.length() < LIMIT) {
							mNoMoreResult = true;
						}
						for (int i=0; i < bloodExchangers.length(); i++) {
							JSONObject jsonEx = bloodExchangers.getJSONObject(i);
							BloodExchanger exchanger = new BloodExchanger();
							exchanger.setUserName(jsonEx.getString("full_name"));
							exchanger.setId(jsonEx.getLong("id"));
							exchanger.setLocation(jsonEx.getString("map_address"));
							exchanger.setExchangerType(BloodExchanger.EXCHANGER_TYPE_RECEIVER);
							exchanger.setBloodType(new BloodType(jsonEx.getString("blood_type")));
							exchanger.setTimeText(jsonEx.getString("timestamp"));
							mExchangers.add(exchanger);
						}
					} else if (obj.getJSONObject("error").getInt("error_code") == 30) {
						mNoMoreResult = true;
					} else if (obj.getJSONObject("error").getInt("error_code") == 24) {
						mContext.showEmptyError(BloodReceiverActivity.ERROR_NO_RESULT);
					} else {
						mContext.showEmptyError(BloodReceiverActivity.ERROR_NO_CONNECTION);
					}
				} catch (Exception e) {
					mContext.showEmptyError(BloodReceiverActivity.ERROR_NO_CONNECTION);
				}
				
				if (mExchangers != null && mExchangers.size() > 0) {
					mFirstLoad = false;
				}
				
				// If the list is still empty and the reply was code 30, the no-result state is
				// shown; this covers a first page that has no data.
				if (mExchangers != null && mExchangers.size() == 0) {
					try {
						if (obj.getInt("success") == 0 && obj.getJSONObject("error").getInt("error_code") == 30) {
							mContext.showEmptyError(BloodReceiverActivity.ERROR_NO_RESULT);
						}
					} catch (JSONException e) {}
				}
				
				mLoading = false;
				// Rows were added to the list directly rather than through the adapter, so this
				// notify is what makes the ListView show them.
				notifyDataSetChanged();
				super.onSuccess(statusCode, obj);
			}
			
			@Override
			public void onFailure(Throwable e, String s) {
				// Only shows the error state; mLoading is reset separately in onFinish.
				mContext.showEmptyError(BloodReceiverActivity.ERROR_NO_CONNECTION);
				super.onFailure(e, s);
			}
		});
	}
	
	public boolean isLoading() {
		return mLoading;
	}
}
