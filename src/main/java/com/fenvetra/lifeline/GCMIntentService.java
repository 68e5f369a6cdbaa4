/*
 * Turns incoming GCM push messages into status-bar notifications and reports the device's
 * registration ID to the server. onMessage reads "type" as both an int and a string extra. Type 1
 * shows a message only if the pref_push_request preference is on and the locally stored user's
 * name matches receiver_user_name. Type 2 shows an exchange notice only if pref_push_message is on
 * and any user is stored. Both paths share generateNotification, which always posts under
 * notification id 0, so a newer notification replaces the older one. onRegistered sends the new ID
 * only when a user is stored.
 */
package com.fenvetra.lifeline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.object.User;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService{

	/**
	 * Set only in onRegistered; the registration response handler uses it for its toast.
	 */
	private Context mContext;
	/**
	 * Static, so every service instance shares one HTTP client.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	public GCMIntentService(){
	    super("YOUR_GCM_SENDER_ID");
	}
	
	
	@Override
	protected void onError(Context context, String errorId) {
		
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The type can arrive as an int or a string extra. getIntExtra returns the default 0 when
		// the extra is absent or stored as a string, so the string test covers string payloads:
		// "type"="2" gives type 0 and type_string "2".
		int type = intent.getIntExtra("type", 0);
		String type_string = intent.getStringExtra("type");
		if(type==1 || type_string.equals("1")){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean showPushMessage = sharedPref.getBoolean("pref_push_request", true);
			if(showPushMessage){
				String sender = intent.getStringExtra("sender_user_name");
				String message = sender+": "+intent.getStringExtra("message");
				// message_id arrives as a string and is carried as an int in the display
				// broadcast.
				int messageId = Integer.parseInt(intent.getStringExtra("message_id"));
				// Custom broadcast action carrying the formatted "sender: text" line and the
				// message id; it is sent only when a notification is shown.
				final Intent displayIntent = new Intent("com.fenvetra.lifeline.DISPLAY_MESSAGE");
				displayIntent.putExtra("message", message);
				displayIntent.putExtra("message_id", messageId);
				String receiver = intent.getStringExtra("receiver_user_name");
				DatabaseHelper dbHelper = new DatabaseHelper(context);
				dbHelper.open();
				User user = dbHelper.getUser();
				dbHelper.close();
				// Pushes addressed to another account name are dropped, so only the stored user's
				// messages notify.
				if (user != null && user.userName.equals(receiver)) {
					Intent notificationIntent = new Intent(context,
							MessageActivity.class);
					// exchange_id arrives as a string and is converted so MessageActivity receives
					// a long extra.
					notificationIntent.putExtra("exchange_id", Long.valueOf(intent
							.getStringExtra("exchange_id")));
					notificationIntent.putExtra("receiver_id", user.userName);
					notificationIntent.putExtra("sender_id", sender);
					generateNotification(context, message, notificationIntent);
					context.sendBroadcast(displayIntent);
				}
			}
			
		}
		else if(type==2 || type_string.equals("2")){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean showPushMessage = sharedPref.getBoolean("pref_push_message", true);
			if(showPushMessage){
				String message = intent.getStringExtra("message");
				String result =  intent.getStringExtra("exchange_id");
				// If exchange_id is missing or not a number, handling ends silently, so no
				// notification is posted without a valid id.
				long exchangeId = 0;
				try{					
					exchangeId = Long.parseLong(result);					
				}
				catch(Exception e){
					return;
				}
				DatabaseHelper dbHelper = new DatabaseHelper(context);
				dbHelper.open();
				User user = dbHelper.getUser();
				dbHelper.close();
				if(user!=null){
					Intent notificationIntent = new Intent(context,
							BloodReceiverProfileActivity.class);
					notificationIntent.putExtra(BloodReceiverProfileActivity.EXTRA_EXCHANGE_ID, exchangeId);
					generateNotification(context, message, notificationIntent);
					// Unlike type 1, this re-broadcasts the incoming GCM intent itself rather than
					// a separate display intent.
					context.sendBroadcast(intent);
				}
			}			
		}
	}
	
	@Override
	protected void onRegistered(Context context, String gcm_registration_id) {

		mContext = context;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		dbHelper.open();
		User user = dbHelper.getUser();
		dbHelper.close();
		// With no stored user the ID is not sent, so the server learns the ID only for a signed-in
		// user.
		if (user != null){
			updateRegistrationIdOnServer(user.userName, gcm_registration_id);
		}
	}
	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}
	
	private void updateRegistrationIdOnServer(String userName,String gcm_registration_id){
		RequestParams param = ServerConstants.getBaseRequestParams();
		// The ID update goes through the sign-up endpoint, selected by the action parameter.
		param.put("submit", "submit");
		param.put("action", "update_user_registration_id");
		param.put("user_name", userName);
		param.put("gcm_registration_id", gcm_registration_id);
		client.post("https://api.donor-network.example/json/user/sign_up",param,new JsonHttpResponseHandler(){
			
				@Override
					public void onSuccess(JSONObject  jsonObject){
						try{
						final int success = jsonObject.getInt("success");
						// A reply other than success 1 shows the server's message, and any parse
						// error is ignored.
						if(success!=1){
							Toast.makeText(mContext,jsonObject.getString("message"), Toast.LENGTH_LONG).show();
						}		 
					}
				catch(Exception e){
					
				}
						super.onSuccess(jsonObject);
			}
				@Override
				public void onFailure(Throwable error, String content){
				super.onFailure(error, content);
			}
		});
		
	}
	
	private static void generateNotification(Context context, String message,  Intent notificationIntent) {
	
		int icon = R.drawable.ic_stat_notify;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = context.getString(R.string.app_name);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses the pending intent for the same target
		// activity and replaces its extras with the newest ones, so a tap opens the latest
		// exchange.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
				.setContentTitle(title).setContentText(message).setContentIntent(intent).build();
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Vibrate with the default pattern
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The fixed id 0 means only one notification from this service is visible at a time.
		notificationManager.notify(0, notification);
	}
	

}
