package com.fenvetra.lifeline.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.User;

import java.util.List;

/**
 * ArrayAdapter for blood donor item to be used on the donor list
 */
public class DonorAdapter extends ArrayAdapter<User>{
	
	private Context mContext;
	private List<User> mDonors;
	private int mResource;
	private boolean mCanCall;

	/**
	 * Create a new DonorAdapter with a given list of donors
	 * @param context Context of the current activity
	 * @param resource The layout resource for a donor item
	 * @param donors List of donors
	 * @param canCall Whether the call button is shown
	 */
	public DonorAdapter(Context context, int resource, List<User> donors, boolean canCall) {
		super(context, 0, donors);
		mContext = context;
		mResource = resource;
		mDonors = donors;
		mCanCall = canCall;
	}
	
	private static class ViewHolder {
		protected TextView contact;
		protected Button call;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			convertView = inflater.inflate(mResource, null);
		    ViewHolder viewHolder = new ViewHolder();
		    viewHolder.contact = (TextView) convertView.findViewById(R.id.textViewPhoneNumber);
		    viewHolder.call = (Button) convertView.findViewById(R.id.buttonCall);
		    
		    if (mCanCall == false) {
		    	viewHolder.call.setVisibility(View.GONE);
		    }
		    
		    convertView.setTag(viewHolder);
		    Utils.setFont(mContext, (LinearLayout)convertView, 1);
		}
		
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.contact.setText(mDonors.get(position).phone);
		
		if (mCanCall) {
			viewHolder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + mDonors.get(position).phone));
					mContext.startActivity(callIntent);
				}
			});
		}

	    return convertView;
	}
	
	@Override
	public int getCount() {
		return mDonors != null ? mDonors.size() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		return mDonors != null ? mDonors.get(position).id : 0;
	}
}
