/*
 * Tests the blood request form, the user's own request list and the donor list against the test
 * backend. Helpers register users, donors and requests directly, then open the screens with a
 * signed-in user and a location. The tests fill in fields and press buttons, and they check
 * results both on screen and by querying the backend. Tests that need a place name for the
 * location add the naming geocoder shadow.
 */
package com.fenvetra.lifeline;

import static com.fenvetra.lifeline.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends TestSupport {
	/**
	 * The request place used throughout, sent to the backend in millionths of a degree.
	 */
	private static final double LAT = 24.9, LON = 91.9;

	/**
	 * Reads back the first 20 requests of a user, in the order the backend lists them.
	 */
	private static JSONArray myRequests(String userName) throws Exception {
		return post("/json/blood/get_my_requests", "user_name", userName, "limit", "20", "offset", "0").getJSONArray("data");
	}

	/**
	 * Reads one request's stored details, including its contact number and coordinates.
	 */
	private static JSONObject requestInfo(long id) throws Exception {
		return post("/json/blood/get_receiver_info", "exchange_id", String.valueOf(id)).getJSONObject("data");
	}

	/**
	 * Registers a request for the user without the form, with a fixed contact and address.
	 */
	private static void register(User user, String bloodType) throws Exception {
		assertEquals(1, post("/json/blood/register_for_blood/", "type", "2", "blood_type", bloodType, "age", "30",
				"contact", "+8801711111111", "message", "Please help", "latitude", String.valueOf(LAT * 1e6),
				"longitude", String.valueOf(LON * 1e6), "address", "Road 3, Sylhet", "user_name", user.userName).getInt("success"));
	}

	/** Signs a donor up at the backend with a phone number of its own, which the donor list shows. */
	private static String donor(String bloodType, double lat, double lon) throws Exception {
		// The phone is 018 plus the last eight digits of nanoTime, zero-padded to 11 digits: a
		// nanoTime ending in 12345678 gives 01812345678.
		String name = uniqueName("donor"), phone = String.format("018%08d", System.nanoTime() % 100000000);
		assertEquals(1, post("/json/user/sign_up", "submit", "submit", "user_name", name, "password", "secret1", "gcm_id", "",
				"full_name", "Full " + name, "email", name + "@mail.example", "contact_no", phone, "blood_type", bloodType,
				"gender", "1", "latitude", String.valueOf(lat * 1e6), "longitude", String.valueOf(lon * 1e6),
				"address", "Road 2, Sylhet").getInt("success"));
		return phone;
	}

	/**
	 * Signs a user in at the place, then waits until the place spinner shows with at least one
	 * entry. The spinner needs a named place for the location.
	 */
	private static RequestBloodActivity requestScreen() throws Exception {
		storeSignedIn(signUpAtBackend("req", "B+", LAT, LON));
		giveFix(LAT, LON);
		RequestBloodActivity activity = Robolectric.buildActivity(RequestBloodActivity.class).setup().get();
		Spinner places = (Spinner) activity.findViewById(R.id.spinnerLocation);
		await("place", () -> places.getVisibility() == View.VISIBLE && places.getCount() > 0);
		return activity;
	}

	/**
	 * Fills in age and contact, then submits. The blood type and message keep whatever is already
	 * set.
	 */
	private static void submit(Activity activity, String age, String contact) {
		((EditText) activity.findViewById(R.id.editTextAge)).setText(age);
		((EditText) activity.findViewById(R.id.editTextContactNumber)).setText(contact);
		activity.findViewById(R.id.buttonSubmit).performClick();
	}

	/**
	 * The yes/no dialog is held by a SimpleDialogFragment found by its class-name tag, so the test
	 * waits for that fragment and takes its AlertDialog.
	 */
	private static AlertDialog yesNoDialog(FragmentActivity activity) {
		await("yes/no dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(SimpleDialogFragment.class.getName()) != null);
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SimpleDialogFragment.class.getName())).getDialog();
	}

	/**
	 * Collects the phone text of the visible rows only.
	 */
	private static List<String> shownPhones(ListView list) {
		List<String> phones = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			phones.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewPhoneNumber)).getText().toString());
		return phones;
	}

	@Test
	@Config(shadows = TestSupport.NamingGeocoder.class)
	public void requestIsRegisteredThenFindsDonorsAtThePlace() throws Exception {
		RequestBloodActivity activity = requestScreen();
		((Spinner) activity.findViewById(R.id.spinnerBloodType)).setSelection(7);
		((EditText) activity.findViewById(R.id.editTextMessage)).setText("Surgery tomorrow");
		// Position 7 picks AB- here, because the form's list has no catch-all entry and starts at
		// O+.
		submit(activity, "30", "01711111111");
		AlertDialog dialog = yesNoDialog(activity);

		// The request is already stored while the yes/no dialog is open. Its map address is the
		// shadow geocoder's name for the location.
		JSONObject mine = myRequests(signedInUser().userName).getJSONObject(0);
		assertEquals("AB-", mine.getString("blood_type"));
		assertEquals("Road 24.900 91.900, Dhaka", mine.getString("map_address"));
		JSONObject info = requestInfo(mine.getLong("id"));
		// The 11-digit local number is stored with +880, and the coordinates as 24900000 and
		// 91900000.
		assertEquals("+8801711111111", info.getString("contact_number"));
		assertEquals(24900000, info.getInt("map_latitude"));
		assertEquals(91900000, info.getInt("map_longitude"));

		// Yes starts the donor list for a result, passing the request's blood type and the
		// location's coordinates.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DonorListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("AB-", intent.getStringExtra("blood_type"));
		assertEquals(LAT, intent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(LON, intent.getDoubleExtra("longitude", 0), 1e-9);
		// The list must come up empty for AB- at this place.
		DonorListActivity donors = Robolectric.buildActivity(DonorListActivity.class, intent).setup().get();
		await("no donors", () -> donors.findViewById(R.id.linearLayoutEmpty).getVisibility() == View.VISIBLE);
	}

	@Test
	@Config(shadows = TestSupport.NamingGeocoder.class)
	public void requestRulesAndNetworkFailure() throws Exception {
		RequestBloodActivity activity = requestScreen();
		// Each refused value is reported by a toast, and age is checked before contact.
		submit(activity, "", "01711111111");
		assertEquals("Please enter your age first", ShadowToast.getTextOfLatestToast());
		// Age 10 is refused and 11 passes, so 11 is the lowest accepted age.
		submit(activity, "10", "01711111111");
		assertEquals("You are too young to donate blood", ShadowToast.getTextOfLatestToast());
		submit(activity, "11", "");
		assertEquals("Please enter your contact number first", ShadowToast.getTextOfLatestToast());
		// Nine digits are refused, while both 11-digit and 14-digit forms such as +8801722222222
		// pass.
		submit(activity, "11", "017111111");
		assertEquals("Contact number must contain 11 or 14 digits", ShadowToast.getTextOfLatestToast());

		// A failed submit shows its toast and leaves the form open for another try.
		backendDown(true);
		submit(activity, "11", "+8801722222222");
		awaitToast("Failed submitting information");
		backendDown(false);
		submit(activity, "11", "+8801722222222");
		// No ends the form with RESULT_OK instead of opening the donor list.
		yesNoDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONArray mine = myRequests(signedInUser().userName);
		// Exactly one request is stored, so none of the refused or failed submits registered
		// anything.
		assertEquals(1, mine.length());
		assertEquals("+8801722222222", requestInfo(mine.getJSONObject(0).getLong("id")).getString("contact_number"));
	}

	@Test
	public void unnamedPlaceShowsTheLocationError() throws Exception {
		// Without the naming geocoder shadow the location gets no place name, so the location
		// error replaces the place spinner.
		giveFix(LAT, LON);
		RequestBloodActivity activity = Robolectric.buildActivity(RequestBloodActivity.class).setup().get();
		await("location error", () -> activity.findViewById(R.id.linearLayoutLocationError).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.spinnerLocation).getVisibility());
	}

	@Test
	public void myRequestsCancelReceiveAndFindDonors() throws Exception {
		User user = signUpAtBackend("mine", "B+", LAT, LON);
		// The list shows the later request first: B- at position 0 and A+ at 1.
		register(user, "A+");
		register(user, "B-");
		storeSignedIn(user);
		FindDonorActivity activity = Robolectric.buildActivity(FindDonorActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		await("requests", () -> list.getAdapter().getCount() == 2);

		// A row tap opens a menu, and Find donors starts the donor list with that row's type.
		shadowOf(list).performItemClick(0);
		choose("Find donors");
		Intent donors = shadowOf(activity).getNextStartedActivity();
		assertEquals(DonorListActivity.class.getName(), donors.getComponent().getClassName());
		assertEquals("B-", donors.getStringExtra("blood_type"));
		// Cancel is chosen for B- and Blood received for A+. The backend records show each flag
		// set on its own request only.
		shadowOf(list).performItemClick(0);
		choose("Cancel request");
		awaitToast("Cancelled");
		shadowOf(list).performItemClick(1);
		choose("Blood received");
		awaitToast("Request marked as received");

		JSONArray mine = myRequests(user.userName);
		assertEquals("B-", mine.getJSONObject(0).getString("blood_type"));
		assertEquals(1, mine.getJSONObject(0).getInt("cancelled"));
		assertEquals(0, mine.getJSONObject(0).getInt("received"));
		assertEquals(0, mine.getJSONObject(1).getInt("cancelled"));
		assertEquals(1, mine.getJSONObject(1).getInt("received"));

		// A freshly opened screen shows the yes/no dialog, and Yes starts the request form for a
		// result.
		FindDonorActivity reopened = Robolectric.buildActivity(FindDonorActivity.class).setup().get();
		yesNoDialog(reopened).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RequestBloodActivity.class.getName(),
				shadowOf(reopened).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void myRequestsEmptyOffersARequestAndFailureShowsError() throws Exception {
		storeSignedIn(signUpAtBackend("none", "B+", LAT, LON));
		FindDonorActivity activity = Robolectric.buildActivity(FindDonorActivity.class).setup().get();
		View empty = activity.findViewById(R.id.linearLayoutEmpty);
		await("no requests", () -> empty.getVisibility() == View.VISIBLE);
		((ViewGroup) empty).getChildAt(1).performClick();
		// The second child of the empty layout starts the request form for a result.
		assertEquals(RequestBloodActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		backendDown(true);
		// With the backend down, the list shows the error layout instead.
		FindDonorActivity offline = Robolectric.buildActivity(FindDonorActivity.class).setup().get();
		await("error layout", () -> offline.findViewById(R.id.linearLayoutError).getVisibility() == View.VISIBLE);
	}

	@Test
	public void donorListShowsNearbyDonorsOfTheBloodTypeWithCall() throws Exception {
		// Only the first donor should be listed: the second has the wrong type and the third is
		// half a degree south, outside the searched area.
		String near = donor("O-", LAT + 0.1, LON);
		donor("A-", LAT, LON);
		donor("O-", LAT - 0.5, LON);
		Intent intent = new Intent(context(), DonorListActivity.class).putExtra("blood_type", "O-")
				.putExtra("latitude", LAT).putExtra("longitude", LON);
		DonorListActivity activity = Robolectric.buildActivity(DonorListActivity.class, intent).setup().get();
		ListView list = activity.getListView();
		await("donors", () -> list.getChildCount() > 0);
		assertEquals(List.of(near), shownPhones(list));
		// The call button dials the donor's number with ACTION_CALL.
		list.getChildAt(0).findViewById(R.id.buttonCall).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + near, call.getDataString());
	}

	@Test
	public void donorListWithoutCoordinatesUsesTheFixAndTriesAgain() throws Exception {
		String near = donor("AB+", LAT + 0.05, LON + 0.05);
		giveFix(LAT, LON);
		backendDown(true);
		// The intent has no coordinates, so the list searches around the given location. The first
		// load fails, and the error layout's second child reloads.
		Intent intent = new Intent(context(), DonorListActivity.class).putExtra("blood_type", "AB+");
		DonorListActivity activity = Robolectric.buildActivity(DonorListActivity.class, intent).setup().get();
		View error = activity.findViewById(R.id.linearLayoutError);
		await("error layout", () -> error.getVisibility() == View.VISIBLE);
		backendDown(false);
		((ViewGroup) error).getChildAt(1).performClick();
		await("donors", () -> activity.getListView().getChildCount() > 0);
		assertEquals(List.of(near), shownPhones(activity.getListView()));
	}

	/**
	 * Clicks every item of the latest alert dialog whose label equals item. It then idles the main
	 * looper so the click's work runs before the test goes on.
	 */
	private static void choose(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
