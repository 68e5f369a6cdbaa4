/*
 * Spinner adapter for a list of Gender values, showing each one through getGenderString. Rows are
 * the platform simple_spinner_item layout, inflated through the context cast to Activity. Item ids
 * are the values' own gender codes, and count and lookups treat a null list as empty.
 */
package com.fenvetra.lifeline.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvetra.lifeline.object.User.Gender;

import java.util.List;

public class GenderSpinnerAdpater extends ArrayAdapter<Gender> {
	
	private final Context mContext;
	private final List<Gender> mGenders;
	private final int mTextViewResource;
	
	public GenderSpinnerAdpater(Context context, int textViewResourceId, List<Gender> genders) {
		super(context, textViewResourceId, genders);
		mGenders = genders;
		mContext = context;
		mTextViewResource = textViewResourceId;
	}
	
	@Override
	public int getCount() {
		return mGenders != null ? mGenders.size() : 0;
	}

	@Override
	public Gender getItem(int position) {
		return mGenders != null ? mGenders.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the Gender's getGender code, so the selected item id gives that code rather
		// than the row index.
		return mGenders != null ? mGenders.get(position).getGender() : 0;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View spinView;
        
		if (convertView == null) {
			spinView = ((Activity)mContext).getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
		} else {
			spinView = convertView;
		}
		
        // The given id must exist in simple_spinner_item, such as android.R.id.text1, or
        // findViewById returns null.
        TextView t1 = (TextView)spinView.findViewById(mTextViewResource);
        t1.setText(mGenders.get(position).getGenderString());
        return spinView;
    }
}
