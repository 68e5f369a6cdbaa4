/*
 * Lists one exchange's messages and sends new ones through the Message class's backend calls.
 * onCreate() takes the user name from DatabaseHelper and the exchange from the intent extras.
 * Every onStart() reloads the whole list, and onSend() adds a message locally only after the
 * backend reports success. Both calls expect a JSON object whose success field is 1 on success;
 * otherwise its message field is shown as a toast.
 */
package com.fenvetra.lifeline;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.fenvetra.lifeline.adapter.MessageAdapter;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.object.Message;
import com.fenvetra.lifeline.object.User;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One exchange's conversation. The other party is whichever of sender_id and receiver_id is not
 * the stored user.
 */
public class MessageActivity extends SherlockListActivity {

	private long mExchangeId;
	private String mUserName;
	/**
	 * The user name that new messages go to, fixed once in onCreate().
	 */
	private String mOtherUserName;
	private EditText mEditTextMessage;
	private MessageAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The database is opened for this one read and closed straight after.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		dbHelper.open();
		User user = dbHelper.getUser();
		dbHelper.close();
		mUserName = user.userName;

		// A missing exchange_id extra gives 0.
		mExchangeId = getIntent().getLongExtra("exchange_id", 0);
		String sender = getIntent().getStringExtra("sender_id");
		String receiver = getIntent().getStringExtra("receiver_id");
		// Example: with sender_id "ana", receiver_id "rafi" and stored user "rafi", the other
		// party is "ana". If the user matches neither id, the sender is taken.
		mOtherUserName = mUserName.equals(sender) ? receiver : sender;

		mEditTextMessage = (EditText) findViewById(R.id.editTextMessage);
		mAdapter = new MessageAdapter(this, R.layout.list_conversation_message, new ArrayList<Message>());
		setListAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		// Runs on every start, so coming back to the screen fetches the conversation again.
		loadMessages();
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void loadMessages() {
		Message.getMessages(mExchangeId, mUserName, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					if (json.getInt("success") == 1) {
						JSONArray messages = json.getJSONArray("data");
						// Clearing first makes each load replace the list rather than add to it,
						// so repeated starts do not duplicate messages.
						mAdapter.clear();
						for (int i = 0; i < messages.length(); i++) {
							JSONObject jsonMessage = messages.getJSONObject(i);
							Message message = new Message();
							message.setId(jsonMessage.getLong("id"));
							message.setExchangeId(jsonMessage.getLong("exchange_id"));
							message.setMessage(jsonMessage.getString("message"));
							message.setTimeString(jsonMessage.getString("timestamp"));
							message.setSenderUserName(jsonMessage.getString("sender_user_name"));
							message.setSenderFullName(jsonMessage.getString("sender_full_name"));
							message.setReceiverUserName(jsonMessage.getString("receiver_user_name"));
							message.setReceiverFullName(jsonMessage.getString("receiver_full_name"));
							// A message counts as sent when its sender is the stored user, and as
							// received otherwise.
							message.setType(mUserName.equals(message.getSenderUserName()) ? Message.TYPE_SENT : Message.TYPE_RECEIVED);
							mAdapter.add(message);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(MessageActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// A missing or wrongly typed field in any message lands here; by then the list
					// may already be cleared and partly refilled.
					Toast.makeText(MessageActivity.this, "Could not load messages", Toast.LENGTH_LONG).show();
				}
				super.onSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(MessageActivity.this, "Could not load messages", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}

	public void onSend(View v) {
		final Message newMessage = new Message();
		newMessage.setMessage(mEditTextMessage.getText().toString());
		newMessage.setExchangeId(mExchangeId);
		newMessage.setReceiverUserName(mOtherUserName);
		newMessage.setSenderUserName(mUserName);

		newMessage.sendMessage(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					if (json.getInt("success") == 1) {
						// On success the message is shown at once with the device's current time,
						// without reloading the conversation.
						newMessage.setType(Message.TYPE_SENT);
						newMessage.setTime(Calendar.getInstance());
						mAdapter.add(newMessage);
						mAdapter.notifyDataSetChanged();
						// The field is cleared only on success, so after a failure the text stays
						// for another try.
						mEditTextMessage.setText("");
					} else {
						Toast.makeText(MessageActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(MessageActivity.this, "Could not send message", Toast.LENGTH_LONG).show();
				}
				super.onSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(MessageActivity.this, "Could not send message", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
