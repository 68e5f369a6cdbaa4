/*
 * Spinner adapter for a list of Place objects, showing each one through its toString. Each row is
 * the platform simple_spinner_item layout, inflated through the context cast to Activity, so any
 * other kind of context fails with ClassCastException. The text goes into the TextView whose id
 * was passed in. Count and item lookups treat a null list as empty.
 */
package com.fenvetra.lifeline.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvetra.lifeline.object.Place;

import java.util.List;

public class AddressSpinnerAdapter extends ArrayAdapter<Place> {
	
	private Context mContext;
	private List<Place> mAddresses;
	private int mTextViewResource;
	
	/**
	 * Create a new ArrayAdapter using given addresses
	 * @param context Context of the current activity
	 * @param textViewResourceId Id of the TextView showing the address
	 * @param addresses List of addresses
	 */
	public AddressSpinnerAdapter(Context context, int textViewResourceId, List<Place> addresses) {
		super(context, textViewResourceId, addresses);
		mContext = context;
		mAddresses = addresses;
		mTextViewResource = textViewResourceId;
	}

	@Override
	public int getCount() {
		return mAddresses != null ? mAddresses.size() : 0;
	}

	@Override
	public Place getItem(int position) {
		// A position at or past the end returns null instead of throwing.
		return mAddresses != null && mAddresses.size() > position ? mAddresses.get(position) : null;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View spinView;
		
		if (convertView == null) {
			// Inflated only when there is no recycled view; recycled views are reused as they are.
			spinView = ((Activity)mContext).getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
		} else {
			spinView = convertView;
		}
        
        // The id is looked up inside simple_spinner_item, so it must be an id that layout
        // contains, such as android.R.id.text1; otherwise findViewById returns null.
        TextView t1 = (TextView)spinView.findViewById(mTextViewResource);
        t1.setText(mAddresses.get(position).toString());
        return spinView;
    }
}
