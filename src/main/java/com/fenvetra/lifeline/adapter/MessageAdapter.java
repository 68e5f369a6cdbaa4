/*
 * Shows a list of chat messages. Each Message becomes one row, inflated from the layout resource
 * passed to the constructor. A received message is drawn as a left bubble and a sent one as a
 * right bubble, each with its text and readable time. Rows are recycled through a ViewHolder
 * stored as the view's tag, so view lookups and font setup run only when a new row is inflated.
 * The adapter keeps the caller's List reference and reads from it on every call.
 */
package com.fenvetra.lifeline.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvetra.lifeline.R;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.Message;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {
    private Context mContext;
    private int mResource;
    private List<Message> mMessages;

    public MessageAdapter(Context context, int resource, List<Message> messages) {
        // The superclass gets 0 as its resource because rows are inflated here in getView from
        // mResource.
        super(context, 0, messages);
        this.mContext = context;
        this.mResource = resource;
        this.mMessages = messages;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return (mMessages != null) ? mMessages.size() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row can be clicked or selected, at any position.
        return false;
    }

    @Override
    public long getItemId(int position) {

        // The row id is the message's own id. The position must be within the list, or get throws.
        return (mMessages != null) ? mMessages.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mResource, null);

            viewHolder = new ViewHolder();

            viewHolder.message = (TextView) convertView.findViewById(R.id.textViewMessage);
            viewHolder.time = (TextView) convertView.findViewById(R.id.textViewTime);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);

            // Storing the holder in the tag lets recycled rows skip findViewById.
            convertView.setTag(viewHolder);

            // Fonts are applied only here, on inflation, and recycled rows keep them. This call
            // needs the row's root view to be a LinearLayout.
            Utils.setFont(mContext, (LinearLayout) convertView, 1);
            Utils.setFont(mContext, viewHolder.message, 3);
        }

        // Read back from the tag for both freshly inflated and recycled rows.
        viewHolder = (ViewHolder) convertView.getTag();

        // received: left-aligned bubble, sent: right-aligned bubble
        if(mMessages.get(position).getType() == Message.TYPE_RECEIVED){
            viewHolder.layout.setBackgroundResource(R.drawable.message);
            // New wrap-content params with explicit gravity are set on each bind, because a
            // recycled row may still carry the other side's gravity.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            viewHolder.layout.setLayoutParams(layoutParams);
        }

        else if(mMessages.get(position).getType() == Message.TYPE_SENT){
            viewHolder.layout.setBackgroundResource(R.drawable.message_box_right);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT;
            viewHolder.layout.setLayoutParams(layoutParams);
        }

        // Text and time are set on every bind, which overwrites whatever the recycled row last
        // showed.
        viewHolder.message.setText(mMessages.get(position).getMessage());
        viewHolder.time.setText(mMessages.get(position).getReadableTime());

        return convertView;
    }

    private static class ViewHolder {
        protected TextView message;
        protected TextView time;
        protected LinearLayout layout;
    }
}
