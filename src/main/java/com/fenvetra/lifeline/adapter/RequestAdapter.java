/*
 * Lists blood requests as rows showing blood type, location and readable time. A request that is
 * cancelled or received is greyed with the secondary colour and its row is disabled. An open
 * request is enabled and drawn in primary and black. hasPendingRequest applies the same open test
 * to the whole list. Rows are recycled through a ViewHolder tag, so lookups and fonts are set once
 * per inflated row, while text and colours are reset on every bind.
 */
package com.fenvetra.lifeline.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.BloodExchanger;

import java.util.List;

public class RequestAdapter extends ArrayAdapter<BloodExchanger> {
    private Context mContext;
    private int mResource;
    private List<BloodExchanger> mRequests;

    public RequestAdapter(Context context, int resource, List<BloodExchanger> requests) {
        // Passes 0 as the resource because getView inflates mResource itself.
        super(context, 0, requests);
        this.mContext = context;
        this.mResource = resource;
        this.mRequests = requests;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is enabled only when its request is neither cancelled nor received. For example,
        // cancelled false and received true gives false.
        return !mRequests.get(position).isCancelled() && !mRequests.get(position).isReceived();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mResource, null);

            viewHolder = new ViewHolder();

            viewHolder.bloodType = (TextView) convertView.findViewById(R.id.textViewBloodType);
            viewHolder.location = (TextView) convertView.findViewById(R.id.textViewLocation);
            viewHolder.time = (TextView) convertView.findViewById(R.id.textViewTime);

            convertView.setTag(viewHolder);

            // Fonts are set once per inflated row: first on the whole row, then on the blood type
            // view with a different argument.
            Utils.setFont(mContext, (LinearLayout) convertView, 1);
            Utils.setFont(mContext, viewHolder.bloodType, 2);
        }

        viewHolder = (ViewHolder) convertView.getTag();

        // getBloodType must not return null, since toString is called on it.
        viewHolder.bloodType.setText(mRequests.get(position).getBloodType().toString());
        viewHolder.location.setText(mRequests.get(position).getLocation());
        viewHolder.time.setText(mRequests.get(position).getReadableTime());

        // Colours are set in both branches, so a recycled row that showed a closed request does
        // not stay grey when it is reused for an open one.
        if (mRequests.get(position).isCancelled() || mRequests.get(position).isReceived()) {
            viewHolder.bloodType.setTextColor(mContext.getResources().getColor(R.color.secondary));
            viewHolder.location.setTextColor(mContext.getResources().getColor(R.color.secondary));
            viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.secondary));
        } else {
            viewHolder.bloodType.setTextColor(mContext.getResources().getColor(R.color.primary));
            viewHolder.location.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return (mRequests != null) ? mRequests.size() : 0;
    }

    @Override
    public long getItemId(int position) {

        // The id comes from the request itself, not from its position.
        return (mRequests != null) ? mRequests.get(position).getId() : 0;
    }

    private static class ViewHolder {
        protected TextView bloodType;
        protected TextView location;
        protected TextView time;
    }

    /**
     * Returns true at the first request that is neither cancelled nor received. An empty list
     * gives false.
     */
    public boolean hasPendingRequest() {

        for (BloodExchanger bloodExchanger : mRequests) {
            if (!bloodExchanger.isCancelled() && !bloodExchanger.isReceived()) {
                return true;
            }
        }

        return false;
    }
}
