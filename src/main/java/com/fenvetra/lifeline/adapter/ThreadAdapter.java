/*
 * Lists threads as rows showing each Thread's full name, message, readable time and blood type.
 * Rows are inflated from the constructor's layout resource and recycled through a ViewHolder kept
 * in the view's tag. Lookups and fonts are done once per inflated row, and the text is rebound on
 * every call. isEnabled is not overridden, so the ArrayAdapter default decides whether rows are
 * clickable.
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
import com.fenvetra.lifeline.object.Thread;

import java.util.List;

public class ThreadAdapter extends ArrayAdapter<Thread> {
    private Context mContext;
    private int mResource;
    private List<Thread> mThreads;

    public ThreadAdapter(Context context, int resource, List<Thread> threads) {
        // Passes 0 because rows are inflated from mResource in getView.
        super(context, 0, threads);
        this.mContext = context;
        this.mResource = resource;
        this.mThreads = threads;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return (mThreads != null) ? mThreads.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the thread's id. The position must be in range.
        return (mThreads != null) ? mThreads.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // Requires an Activity context for this cast.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mResource, null);

            viewHolder = new ViewHolder();

            viewHolder.name = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.message = (TextView) convertView.findViewById(R.id.textViewMessage);
            viewHolder.time = (TextView) convertView.findViewById(R.id.textViewTime);
            viewHolder.blood_type = (TextView) convertView.findViewById(R.id.textViewBloodType);

            convertView.setTag(viewHolder);

            // Applied only on inflation. The row is styled first, then the blood type and message
            // views with their own arguments.
            Utils.setFont(mContext, (LinearLayout) convertView, 1);
            Utils.setFont(mContext, viewHolder.blood_type, 2);
            Utils.setFont(mContext, viewHolder.message, 3);
        }

        // All four fields are rebound here, so recycled rows never show another thread's data.
        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.name.setText(mThreads.get(position).getFullName());
        viewHolder.message.setText(mThreads.get(position).getMessage());
        viewHolder.time.setText(mThreads.get(position).getReadableTime());
        // getBloodType must be non-null for toString.
        viewHolder.blood_type.setText(mThreads.get(position).getBloodType().toString());

        return convertView;
    }

    private static class ViewHolder {
        protected TextView name;
        protected TextView message;
        protected TextView time;
        protected TextView blood_type;
    }
}
