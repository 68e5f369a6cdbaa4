/*
 * Drives the receiver list and receiver profile screens against the test backend. Helpers register
 * blood requests as users and open the activities at a given location. Each test waits for the
 * asynchronous loads before it checks rows, the type filter, paging and error layouts. The profile
 * tests then check the message, SMS, directions and sign-in flows.
 */
package com.fenvetra.lifeline;

import static com.fenvetra.lifeline.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvetra.lifeline.adapter.ExchangerAdapter;
import com.fenvetra.lifeline.object.User;


import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: receivers near the user (22.3/91.8; paging at 21.4/92.0) and one receiver's profile. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends TestSupport {
	// Robolectric otherwise calls onItemSelected from setSelection itself, on top of the layout's call.
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	/**
	 * Set before any activity is built, because each test's setSelection calls rely on it. It is
	 * cleared afterwards so other test classes keep the default.
	 */
	@Before
	public void realSpinner() {
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void legacySpinner() {
		System.clearProperty(REAL_SPINNER);
	}

	/**
	 * Registers a type-2 request as the given user, with coordinates scaled by a million and an
	 * address holding the latitude so rows can be matched. It then returns the id of the first
	 * entry in that user's request list, which the tests take to be the request just made.
	 */
	private static long request(User user, String type, double lat, double lon, String contact) throws Exception {
		assertEquals(1, post("/json/blood/register_for_blood/", "type", "2", "blood_type", type, "age", "30",
				"contact", contact, "message", "Need " + type + " today", "latitude", String.valueOf(lat * 1e6),
				"longitude", String.valueOf(lon * 1e6), "address", "Road " + lat + ", Chittagong",
				"user_name", user.userName).getInt("success"));
		return post("/json/blood/get_my_requests", "user_name", user.userName, "limit", "1", "offset", "0")
				.getJSONArray("data").getJSONObject(0).getLong("id");
	}

	/**
	 * Gives the location before the activity is created, so its first load searches around
	 * lat/lon. Touch mode is switched on before the list exists.
	 */
	private static BloodReceiverActivity openList(double lat, double lon) {
		giveFix(lat, lon);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(BloodReceiverActivity.class).setup().get();
	}

	/**
	 * Always starts from 22.3/91.8, which the directions test expects as the start address. It
	 * returns the controller so a test can drive pause and resume.
	 */
	private static ActivityController<BloodReceiverProfileActivity> openProfile(long id) {
		giveFix(22.3, 91.8);
		Intent intent = new Intent(context(), BloodReceiverProfileActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(BloodReceiverProfileActivity.class, intent).setup();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Scrolls by rows times the height of the first visible row, so rows must share one height. It
	 * then reports whether the adapter is loading right afterwards.
	 */
	private static boolean scroll(ListView list, int rows) {
		list.scrollListBy(rows * list.getChildAt(0).getHeight());
		return ((ExchangerAdapter) list.getAdapter()).isLoading();
	}

	/** Scrolls row by row to the end; tells whether a load began. */
	private static boolean scrollToEnd(ListView list) {
		// The count is read once, so rows appended during the loop do not lengthen it. OR-ing
		// keeps a load that started at any step.
		boolean loading = false;
		for (int i = list.getCount(); i > 0; i--)
			loading |= scroll(list, 1);
		return loading;
	}

	@Test
	public void listsRequestsNearTheUserButNotFarOnes() throws Exception {
		// The far request sits half a degree north, outside the area searched around 22.3/91.8.
		User asker = signUpAtBackend("asker", "O+", 22.3, 91.8);
		long near = request(asker, "O+", 22.3, 91.8, asker.phone);
		User farAsker = signUpAtBackend("far", "O+", 22.8, 91.8);
		request(farAsker, "O+", 22.8, 91.8, farAsker.phone);
		BloodReceiverActivity activity = openList(22.3, 91.8);
		ListView list = (ListView) activity.findViewById(R.id.listViewReceiver);
		// Loading is asynchronous, so rows are awaited rather than read straight after setup.
		await("receivers", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals(asker.fullName, text(row, R.id.textViewName));
		assertEquals("Road 22.3, Chittagong", text(row, R.id.textViewLocation));
		assertEquals("O+", text(row, R.id.textViewBloodType));
		ExchangerAdapter adapter = (ExchangerAdapter) list.getAdapter();
		// Checks the whole adapter, not only the visible rows.
		for (int i = 0; i < adapter.getCount(); i++)
			assertNotEquals(farAsker.fullName, adapter.getItem(i).getUserName());
		// The clicked row's request id must reach the profile as the id extra.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(BloodReceiverProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(near, profile.getLongExtra("id", 0));
	}

	@Test
	public void bloodTypeFilterReloadsWithThatTypeAndShowsEmptyWhenNoneIsNear() throws Exception {
		// Spinner positions follow the codes, with the catch-all at 0: 6 is A-, 7 is B- and 8 is
		// AB-.
		User asker = signUpAtBackend("aneg", "A-", 22.32, 91.8);
		request(asker, "A-", 22.32, 91.8, asker.phone);
		request(asker, "B+", 22.32, 91.8, asker.phone);
		BloodReceiverActivity activity = openList(22.3, 91.8);
		ExchangerAdapter adapter = (ExchangerAdapter) ((ListView) activity.findViewById(R.id.listViewReceiver)).getAdapter();
		await("all types", () -> adapter.getCount() > 1);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerBloodType);
		spinner.setSelection(6);
		// isLoading is checked too, so the count is read only after the A- reload ends.
		await("A- only", () -> !adapter.isLoading() && adapter.getCount() == 1);
		assertEquals("A-", adapter.getItem(0).getBloodType().toString());
		// With the backend down the B- reload fails. Both the empty view and the error layout must
		// show, meaning the A- row was dropped.
		backendDown(true);
		spinner.setSelection(7);
		await("error, old rows gone", () -> activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.linearLayoutError).getVisibility() == View.VISIBLE);
		backendDown(false);
		// No AB- request was made near this place, so a working backend gives the empty layout and
		// zero rows.
		spinner.setSelection(8);
		await("empty", () -> activity.findViewById(R.id.linearLayoutEmpty).getVisibility() == View.VISIBLE);
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void aTypePickedBeforeTheFirstFixIsTheOneListed() throws Exception {
		User asker = signUpAtBackend("early", "AB-", 22.34, 91.8);
		request(asker, "AB-", 22.34, 91.8, asker.phone);
		request(asker, "O-", 22.34, 91.8, asker.phone);
		LocationManager manager = networkOnly();
		BloodReceiverActivity activity = Robolectric.buildActivity(BloodReceiverActivity.class).setup().get();
		((Spinner) activity.findViewById(R.id.spinnerBloodType)).setSelection(8);
		// Delivers the AB- selection (position 8) before any location arrives. The load after the
		// simulated location must still list only AB-, not the O- request.
		ShadowLooper.idleMainLooper();
		shadowOf(manager).simulateLocation(fixAt(22.3, 91.8));
		ExchangerAdapter adapter = (ExchangerAdapter) ((ListView) activity.findViewById(R.id.listViewReceiver)).getAdapter();
		await("receivers", () -> !adapter.isLoading() && adapter.getCount() > 0);
		for (int i = 0; i < adapter.getCount(); i++)
			assertEquals("AB-", adapter.getItem(i).getBloodType().toString());
	}

	@Test
	public void networkFailureShowsTheErrorAndTryAgainListsTheReceivers() throws Exception {
		User asker = signUpAtBackend("retry", "B-", 22.33, 91.8);
		request(asker, "B-", 22.33, 91.8, asker.phone);
		// With the backend down from the start, the first load fails and shows the error layout.
		backendDown(true);
		BloodReceiverActivity activity = openList(22.3, 91.8);
		ViewGroup error = (ViewGroup) activity.findViewById(R.id.linearLayoutError);
		await("error", () -> error.getVisibility() == View.VISIBLE);
		backendDown(false);
		// The second child of the error layout is used as try again; after a good reload the error
		// must be GONE.
		error.getChildAt(1).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listViewReceiver);
		await("receivers", () -> list.getChildCount() > 0);
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilNoMoreResults() throws Exception {
		// Twenty-five requests, 0.001 degree apart, are placed at 21.4/92.0, away from the
		// 22.3/91.8 requests of the other tests.
		User asker = signUpAtBackend("page", "O+", 21.4, 92.0);
		for (int i = 0; i < 25; i++)
			request(asker, "O+", 21.4 + i * 0.001, 92.0, asker.phone);
		BloodReceiverActivity activity = openList(21.4, 92.0);
		ListView list = (ListView) activity.findViewById(R.id.listViewReceiver);
		await("first page", () -> list.getChildCount() > 0);
		// The first page holds 20 rows; reaching its end starts a load that brings the other 5.
		assertEquals(20, list.getCount());
		assertTrue(scrollToEnd(list));
		await("second page", () -> list.getCount() == 25);
		// Once all 25 are listed, scrolling to the end must start no further load.
		assertFalse(scrollToEnd(list));
		((Spinner) activity.findViewById(R.id.spinnerBloodType)).setSelection(1);
		// Choosing O+ (position 1) restarts paging at a first page of 20, and paging then works
		// again under the filter.
		await("O+ first page", () -> !((ExchangerAdapter) list.getAdapter()).isLoading() && list.getCount() == 20);
		assertTrue(scrollToEnd(list));
		await("O+ second page", () -> list.getCount() == 25);
	}

	@Test
	public void profileShowsTheRequestAndAMessageReachesBothFeeds() throws Exception {
		User receiver = signUpAtBackend("recv", "AB+", 22.31, 91.81);
		// The contact is given without a country code; the profile shows it as +8801812345678.
		long id = request(receiver, "AB+", 22.31, 91.81, "01812345678");
		User donor = signUpAtBackend("donor", "AB+", 22.3, 91.8);
		storeSignedIn(donor);
		BloodReceiverProfileActivity activity = openProfile(id).get();
		// mExchanger being set marks the profile load as done, possible at once because the donor
		// is already signed in.
		await("profile", () -> activity.mExchanger != null);
		View layout = activity.findViewById(R.id.layout);
		assertEquals(receiver.fullName, text(layout, R.id.textViewName));
		assertEquals("Road 22.31, Chittagong", text(layout, R.id.textViewLocation));
		assertEquals("+8801812345678", text(layout, R.id.textViewPhone));
		assertEquals("AB+", text(layout, R.id.textViewBloodType));
		assertEquals("Need AB+ today", text(layout, R.id.textViewMessage));
		// The donate-or-receive button opens a dialog whose positive button sends the typed text
		// as a message.
		activity.findViewById(R.id.buttonDonateOrReceive).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextMessage)).setText("I can give AB+");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast("Message sent");
		// Each of the two users must see exactly one thread whose message is the donor's text,
		// with the donor as sender.
		for (User user : new User[] { receiver, donor }) {
			JSONArray threads = post("/json/message/get_threads", "user_name", user.userName, "offset", "0", "limit", "20")
					.getJSONArray("data");
			assertEquals(1, threads.length());
			assertEquals("I can give AB+", threads.getJSONObject(0).getString("message"));
			assertEquals(donor.userName, threads.getJSONObject(0).getString("sender_user_name"));
		}
	}

	@Test
	public void smsGoesToTheReceiversNumberWithTheText() throws Exception {
		User receiver = signUpAtBackend("smsto", "O-", 22.31, 91.81);
		// A number that already starts with +880 is used unchanged as the SMS destination.
		long id = request(receiver, "O-", 22.31, 91.81, "+8801912345678");
		storeSignedIn(signUpAtBackend("smsfrom", "O-", 22.3, 91.8));
		BloodReceiverProfileActivity activity = openProfile(id).get();
		await("profile", () -> activity.mExchanger != null);
		activity.findViewById(R.id.buttonSms).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextMessage)).setText("On my way");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the pending main-thread work before the sent SMS and the toast are checked.
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+8801912345678", sms.getDestinationAddress());
		assertEquals("On my way", sms.getText());
		assertEquals("SMS Sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directionsOpenTheMapFromTheUserToTheReceiver() throws Exception {
		User receiver = signUpAtBackend("map", "B+", 22.31, 91.81);
		long id = request(receiver, "B+", 22.31, 91.81, receiver.phone);
		storeSignedIn(signUpAtBackend("mapfrom", "B+", 22.3, 91.8));
		BloodReceiverProfileActivity activity = openProfile(id).get();
		await("profile", () -> activity.mExchanger != null);
		// saddr comes from the location openProfile gives, and daddr from the request's
		// coordinates.
		activity.findViewById(R.id.buttonDirection).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("https://maps.google.com/maps?saddr=22.3,91.8&daddr=22.31,91.81", map.getDataString());
	}

	@Test
	public void profileOpenedBeforeAnyFixTakesTheFirstFixForDirections() throws Exception {
		User receiver = signUpAtBackend("nofix", "B+", 22.31, 91.81);
		long id = request(receiver, "B+", 22.31, 91.81, receiver.phone);
		storeSignedIn(signUpAtBackend("nofixfrom", "B+", 22.3, 91.8));
		LocationManager manager = networkOnly();
		Intent intent = new Intent(context(), BloodReceiverProfileActivity.class).putExtra("id", id);
		BloodReceiverProfileActivity activity = Robolectric.buildActivity(BloodReceiverProfileActivity.class, intent).setup().get();
		await("profile", () -> activity.mExchanger != null);
		// The location arrives only after the profile has loaded. Using 22.32 rather than the
		// default 22.3 shows that this later location is the one used.
		shadowOf(manager).simulateLocation(fixAt(22.32, 91.8));
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.buttonDirection).performClick();
		assertEquals("https://maps.google.com/maps?saddr=22.32,91.8&daddr=22.31,91.81",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void unknownRequestShowsTheBackendsMessageAndCloses() throws Exception {
		storeSignedIn(signUpAtBackend("unknown", "A+", 22.3, 91.8));
		// No request has this id, so the backend's message appears as a toast and the profile
		// closes.
		BloodReceiverProfileActivity activity = openProfile(987654321L).get();
		awaitToast("No such blood request");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNoSignedInUserSignInComesFirstThenTheProfileLoads() throws Exception {
		User receiver = signUpAtBackend("later", "A+", 22.31, 91.81);
		long id = request(receiver, "A+", 22.31, 91.81, receiver.phone);
		User donor = signUpAtBackend("signer", "A+", 22.3, 91.8);
		// With no stored sign-in the profile starts sign-in for a result, and cancelling it closes
		// the profile.
		BloodReceiverProfileActivity cancelled = openProfile(id).get();
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		ActivityController<BloodReceiverProfileActivity> controller = openProfile(id);
		BloodReceiverProfileActivity activity = controller.get();
		Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
		((EditText) signIn.findViewById(R.id.editTextUserName)).setText(donor.userName);
		((EditText) signIn.findViewById(R.id.editTextPassword)).setText("secret1");
		// Signs in as the donor through the real sign-in screen, then hands its result code and
		// intent back to the profile.
		signIn.btnClick(null);
		await("sign in", signIn::isFinishing);
		// Pausing before the result and resuming after it follows Android's order, where
		// onActivityResult runs before onResume.
		controller.pause();
		shadowOf(activity).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		controller.resume();
		await("profile", () -> activity.mExchanger != null);
		assertEquals(receiver.fullName, text(activity.findViewById(R.id.layout), R.id.textViewName));
	}
}
