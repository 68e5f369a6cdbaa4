/*
 * Main menu screen that also decides whether the user must first see the welcome or sign-in
 * screen. On first launch it opens WelcomeActivity; otherwise it opens SignInActivity if no user
 * is stored, and a non-OK result from either closes this screen. The menu is a fixed list of eight
 * entries whose ids 1 to 8 pick the target in onItemClick. Each onStart connects the location
 * client, and the first onConnected sends a single status check with location, version code and
 * user name, which may offer an update and refresh the stored user. Sign-out posts to the server,
 * deletes the local user on success and reopens sign-in. Dialog buttons are routed by request code
 * to the update action or to AppRater.
 */
package com.fenvetra.lifeline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.AppRater;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.helper.ServerConstants;
import com.fenvetra.lifeline.helper.Utils;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends FragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, AdapterView.OnItemClickListener, ISimpleDialogListener{

	private ListView mListView;
	/**
	 * REQUEST_SIGN_IN and REQUEST_WELCOME are activity request codes; REQUEST_UPDATE and
	 * REQUEST_RATE_NOW arrive through the same dialog callbacks and so must differ from each
	 * other.
	 */
	private static final int REQUEST_WELCOME = 2;
	private static final int REQUEST_SIGN_IN = 1;
	public static final int REQUEST_RATE_NOW = 4;
	protected static final int REQUEST_UPDATE = 3;
	private AppRater mRater;
	private LocationClient mLocationClient;
	private static AsyncHttpClient client = new AsyncHttpClient();
	private DialogFragment mProgressDialog;
	private ProgressDialogFragment.ProgressDialogBuilder mProgressDialogBuilder;	
	/**
	 * Limits checkStatus to one call per activity instance, even though onStart reconnects the
	 * location client on every start.
	 */
	private boolean mChecked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);		
		
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE); 
		boolean isFirstLaunch = sharedPref.getBoolean(getString(R.string.preference_first_launch), true);
		
		// On first launch the sign-in check is skipped in this instance; the welcome result only
		// clears the first-launch flag.
		if(isFirstLaunch==true){			
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivityForResult(intent, REQUEST_WELCOME);
		}
		
		else {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.open();
			User user = dbHelper.getUser();
			dbHelper.close();
			if (user == null) {
				Intent intent = new Intent(this, SignInActivity.class);
				startActivityForResult(intent, REQUEST_SIGN_IN);
			}			
		}
		// Builder for the sign-out progress dialog; signOut shows a new dialog from it on each
		// call.
		mProgressDialogBuilder = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("Signing out").setTitle("Please wait");
		
		mListView = (ListView)findViewById(android.R.id.list);		
		ListAdapter adapter = new ListAdapter(this,getListItems());
		View headerView = getLayoutInflater().inflate(R.layout.list_home_header, null);
		// The header and footer are added as not selectable, so clicks reach only the menu rows.
		// Because the header shifts positions by one, onItemClick branches on the item id, not on
		// the position.
		mListView.addHeaderView(headerView,null,false);
		mListView.setHeaderDividersEnabled(false);
		View footerView = getLayoutInflater().inflate(R.layout.list_home_footer, null);
		mListView.setFooterDividersEnabled(false);
		mListView.addFooterView(footerView, null, false);		
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		// The activity serves as both the connection and the failure callback.
		mLocationClient = new LocationClient(this,this,this);
		
		mRater = new AppRater(this);
		mRater.app_launched();
		Utils.fixBackgroundRepeat(findViewById(R.id.layout));
	}
	
	@Override
    protected void onStart() {
		// onConnected disconnects after reading one location, so each start connects again.
		if(mLocationClient!=null){
			if(!mLocationClient.isConnected()){
				mLocationClient.connect();
			}
		}		
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onPause(){
		if(client!=null){
			client.cancelRequests(this, true);
		}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_SIGN_IN:
			// Leaving sign-in without RESULT_OK closes the home screen too, so the menu is not
			// left open without a signed-in user.
			if(resultCode!=RESULT_OK){
				finish();
			}
			break;
		case REQUEST_WELCOME:
			if(resultCode==RESULT_OK){				
				SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// commit writes synchronously, so the flag is saved before the result handling
				// continues.
				editor.putBoolean(getString(R.string.preference_first_launch), false);
				editor.commit();				
			}
			else{
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The ids 1 to 8 must match the branches in onItemClick; reordering the list does not change
	 * which screen an entry opens.
	 */
	private List<ListItem> getListItems(){
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(1,"Request for Blood"));
		items.add(new ListItem(2,"Donate Blood"));
		items.add(new ListItem(3,"Lifeline Feed"));
		items.add(new ListItem(4,"Find Donors"));
		items.add(new ListItem(5,"My Profile"));
		items.add(new ListItem(6,"About Us"));
		items.add(new ListItem(7,"Settings"));
		items.add(new ListItem(8,"Sign Out"));
		return items;		
	}
	
	/**
	 * The adapter keeps its own reference to the list and answers count, item and id from it, so
	 * getItemId yields the menu id.
	 */
	private class ListAdapter extends ArrayAdapter<ListItem>{
		private Context mContext;
		private List<ListItem> mItems;
		
		private class ViewHolder{
			protected TextView title;
		}
		
		public ListAdapter(Context context, List<ListItem> items){
			// Resource id 0 is passed because getView inflates rows itself.
			super(context,0,items);
			mContext = context;
			mItems = items;
		}
		
		@Override
		public int getCount(){
			return mItems.size();
		}
		@Override
		public ListItem getItem(int pos){
			return mItems.get(pos);
		}
		@Override
		public long getItemId(int pos){
			// This id is what the ListView hands to onItemClick as its id argument.
			return mItems.get(pos).id;
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent){
			ViewHolder viewHolder;			
			if(view==null){
				// The font is applied only when a row is first inflated; recycled rows already
				// carry it and only need new text.
				view = LayoutInflater.from(mContext).inflate(R.layout.list_home,null);				
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView)view.findViewById(R.id.text1);
				view.setTag(viewHolder);
				Utils.setFont(mContext,(LinearLayout)view, 1);								
			}
			else{
				viewHolder = (ViewHolder)view.getTag();
			}
			viewHolder.title.setText(mItems.get(pos).name);
			return view;
		}
	}	
	
	private class ListItem{
		public String name;
		public long id;
		
		public ListItem(long id, String name){
			this.name = name;
			this.id = id;
		}
	}
	
	private void signOut(){		
		// The dialog is shown before the user lookup, so the early return below must dismiss it.
		mProgressDialog = mProgressDialogBuilder.show();
		// dbHelper stays open across the asynchronous request; each handler path closes it.
		final DatabaseHelper dbHelper = new DatabaseHelper(HomeActivity.this);
		dbHelper.open();
		final User user = dbHelper.getUser();
		if (user == null) {
			dbHelper.close();
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
			}
			Toast.makeText(HomeActivity.this,"Could not sign out",Toast.LENGTH_LONG).show();
			return;
		}
		
		RequestParams params = ServerConstants.getBaseRequestParams();
		params.put("user_name",user.userName);

		client.post("https://api.donor-network.example/json/user/sign_out/",params,new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable error, String content) {
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
				dbHelper.close();
				super.onFailure(error, content);
			}
			@Override
			public void onSuccess(JSONObject jsonObject) {
				if(mProgressDialog!=null){					
					mProgressDialog.dismiss();
				}
				try{
					int success = jsonObject.getInt("success");
					if(success!=1){
						dbHelper.close();
						Toast.makeText(HomeActivity.this,"Could not sign out",Toast.LENGTH_LONG).show();
						return;
					}
				}
				catch(Exception e){
					dbHelper.close();
					Toast.makeText(HomeActivity.this,"Could not sign out",Toast.LENGTH_LONG).show();
					return;
				}
				// The local user is removed only after the server confirms success 1. Sign-in then
				// reopens under REQUEST_SIGN_IN, so backing out of it closes home.
				dbHelper.deleteUser();
				dbHelper.close();	
				Intent intent = new Intent(HomeActivity.this, SignInActivity.class);
				startActivityForResult(intent, REQUEST_SIGN_IN);
				super.onSuccess(jsonObject);
			}
				
		});		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if(id==1){			
			Intent intent = new Intent(this, RequestBloodActivity.class);
			startActivity(intent);			
		}
		else if(id==2){
			Intent intent = new Intent(this, BloodReceiverActivity.class);
			startActivity(intent);
		}
		else if(id==3){
			Intent intent = new Intent(this, ThreadActivity.class);
			startActivity(intent);
		}
		else if(id==4){
			Intent intent = new Intent(this, FindDonorActivity.class);
			startActivity(intent);
		}
		else if(id==5){
			Intent intent = new Intent(this, MyProfileActivity.class);
			startActivity(intent);
		}
		else if(id==6){
			Intent intent = new Intent(this, AboutUsActivity.class);
			startActivity(intent);
		}
		else if(id==7){
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
		else if (id == 8) {
			// Only sign-out checks connectivity first; the other entries open their screens
			// directly.
			if (!Utils.isConnectingToInternet(this)) {
				Toast.makeText(this, "Internet connection not found",
						Toast.LENGTH_LONG).show();
			} else {
				signOut();
			}
		}
	}

	private void checkStatus(Location location){
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final int versionCode = pInfo.versionCode;
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			dbHelper.open();
			User user = dbHelper.getUser();
			dbHelper.close();
			RequestParams  params = ServerConstants.getBaseRequestParams();
			// The last location can be null when there is no fix, and the coordinates are then
			// left out.
			if (location != null){
				// Degrees are scaled by one million and sent as a double string. For example,
				// latitude 12.5 becomes 12500000.0, which String.valueOf writes as "1.25E7", while
				// 1.5 gives "1500000.0".
				params.put("latitude", String.valueOf(location.getLatitude()
						* 1E6));
				params.put("longitude", String.valueOf(location.getLongitude()
						* 1E6));
			}
			params.put("version_code", String.valueOf(versionCode));
			if (user != null){
				params.put("user_name", user.userName);
			}
			client.post("https://api.donor-network.example/json/android/check_status",params,new JsonHttpResponseHandler(){ 
				@Override
			public void onSuccess(JSONObject jsonObject){
				try{
					int success = jsonObject.getInt("success");
					if(success==1){
						int latestVersionCode = jsonObject.getInt("latest_version_code"); 					
					// The update dialog appears only when the server's version code is higher than
					// the installed one.
					if (latestVersionCode > versionCode) {
						SimpleDialogFragment.SimpleDialogBuilder builder = (SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
								.createBuilder(HomeActivity.this,
										getSupportFragmentManager())
								.setRequestCode(REQUEST_UPDATE);
						builder
								.setTitle("New Update")
								.setMessage(jsonObject.getString("message"))
								.setPositiveButtonText("Update")
								.setNegativeButtonText("Not Now").show();
					}
					// The user refresh runs whenever success is 1, whether or not the update
					// dialog was shown. A missing field ends it silently through the empty catch.
					JSONObject jsonUser = jsonObject.getJSONObject("user");
					User user = new User();
					user.phone = jsonUser.getString("phone");
					user.fullName = jsonUser.getString("full_name");
					if(jsonUser.getString("last_donation_date")!=null){
						user.setDonationDate(jsonUser.getString("last_donation_date"));
					}
					DatabaseHelper dbHelper = new DatabaseHelper(HomeActivity.this);
					dbHelper.open();
					// Only full name, phone and last donation date are written back to the stored
					// user.
					dbHelper.updateUser(user.fullName, user.phone,user.lastDonationDate);
					dbHelper.close();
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
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch(requestCode){
		case REQUEST_UPDATE:
		// The Update button opens the store through AppRater.rateNow on a new rater instance.
		AppRater rater = new AppRater(this);
		rater.rateNow();
			break;
		case REQUEST_RATE_NOW:
			// Rating prompt answers are handed back to the rater created in onCreate.
			mRater.onPositiveButtonClicked();
			break;
		}		
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		switch(requestCode){
		case REQUEST_RATE_NOW:
			mRater.onNegativeButtonClicked();
		break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation can return null; checkStatus then sends no coordinates.
		Location currentLocation = mLocationClient.getLastLocation();
		if(!mChecked){
			mChecked = true;
			checkStatus(currentLocation);
		}
		// The client is disconnected after one read, so the location is used only for this check.
		mLocationClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		
	}
}
