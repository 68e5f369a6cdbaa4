/*
 * Spinner adapter for a list of BloodType values, showing each one through getBloodTypeString.
 * Rows are the platform simple_spinner_item layout, inflated through the context cast to Activity.
 * The text is placed in the TextView whose id was passed in. Item ids are the blood type codes
 * rather than positions, and count and lookups treat a null list as empty.
 */
package com.fenvetra.lifeline.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvetra.lifeline.object.BloodType;

import java.util.List;

public class BloodTypeSpinnerAdapter extends ArrayAdapter<BloodType> {
	
	private final Context mContext;
	private final List<BloodType> mBloodTypes;
	private final int mTextViewResource;
	
	/**
	 * Create a new ArrayAdapter using given blood types
	 * @param context Context of the current activity
	 * @param textViewResourceId Id of the TextView showing the blood type
	 * @param bloodTypes List of blood types
	 */
	public BloodTypeSpinnerAdapter(Context context, int textViewResourceId, List<BloodType> bloodTypes) {
		super(context, textViewResourceId, bloodTypes);
		mBloodTypes = bloodTypes;
		mContext = context;
		mTextViewResource = textViewResourceId;
	}
	
	@Override
	public int getCount() {
		return mBloodTypes != null ? mBloodTypes.size() : 0;
	}

	@Override
	public BloodType getItem(int position) {
		return mBloodTypes != null ? mBloodTypes.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the BloodType's own getBloodType code, so a spinner's selected item id gives
		// that code rather than the row index.
		return mBloodTypes != null ? mBloodTypes.get(position).getBloodType() : 0;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View spinView;
        
		if (convertView == null) {
			spinView = ((Activity)mContext).getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
		} else {
			spinView = convertView;
		}
		
        // The given id must exist inside simple_spinner_item, such as android.R.id.text1, or
        // findViewById returns null.
        TextView t1 = (TextView)spinView.findViewById(mTextViewResource);
        t1.setText(mBloodTypes.get(position).getBloodTypeString());
        return spinView;
    }
}
