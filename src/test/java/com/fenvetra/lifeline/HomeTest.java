/*
 * Robolectric tests that drive HomeActivity through each way it can start: the welcome pager on a
 * first launch, a sign-in when no user is stored, and the list that opens each screen, then
 * Settings, sign-out and the update and rating prompts. Tests share state through the launch
 * preference file, the user stored by storeSignedIn and the backend that TestSupport talks to.
 * Order matters: pastWelcome and storeSignedIn must run before home(), because Home picks what to
 * start while it is set up. Started activities and results are relayed by hand through the
 * Robolectric shadows.
 */
package com.fenvetra.lifeline;

import static com.fenvetra.lifeline.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetra.lifeline.fragment.WelcomeFragmentSplash;
import com.fenvetra.lifeline.fragment.WelcomeFragmentTutorial;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {
	/**
	 * Coordinates in degrees for backend sign-ups and for the location fix in the update test.
	 */
	private static final double LAT = 22.8, LON = 89.5;

	/**
	 * The preference file named by a string resource, in which Home keeps its first-launch flag.
	 */
	private static SharedPreferences launchPrefs() {
		return context().getSharedPreferences(context().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	/**
	 * commit() writes synchronously, so the flag is stored before home() builds an activity that
	 * reads it.
	 */
	private static void pastWelcome() {
		launchPrefs().edit().putBoolean(context().getString(R.string.preference_first_launch), false).commit();
	}

	/**
	 * setup() runs the whole create-to-resume sequence, so anything Home starts on launch is
	 * already recorded by its shadow.
	 */
	private static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * performItemClick needs a row view, position and id; the row comes fresh from the adapter.
	 * Screens start at position 1: About is 6, Settings 7 and sign-out 8.
	 */
	private static void clickItem(HomeActivity home, int id) {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(id, null, list), id, list.getItemIdAtPosition(id));
	}

	/**
	 * Matches the dialog by the request_code argument and returns null when none is shown, so
	 * await can poll it.
	 */
	private static SimpleDialogFragment dialog(HomeActivity home, int requestCode) {
		for (Fragment f : fragments(home))
			if (f instanceof SimpleDialogFragment && f.getArguments().getInt("request_code") == requestCode)
				return (SimpleDialogFragment) f;
		return null;
	}

	private static void click(DialogFragment f, int button) {
		// Fails with a readable message instead of a NullPointerException when the dialog never
		// appeared.
		assertNotNull("dialog shown", f);
		((AlertDialog) f.getDialog()).getButton(button).performClick();
		// Runs work the button handler posted, such as starting an activity or writing
		// preferences, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fields deliberately differ from any backend record ("Stale Name", "0000"), so the refresh
	 * test can see them replaced.
	 */
	private static User localUser(String name) {
		User user = new User();
		user.userName = name;
		user.fullName = "Stale Name";
		user.phone = "0000";
		user.location = "Road 1, Dhaka";
		user.bloodType = new BloodType("O+");
		user.gender = new User.Gender(1);
		return user;
	}

	/** Job 1: a signed-in user sees the list, and each item opens its screen. */
	@Test
	public void eachItemOpensItsScreen() {
		pastWelcome();
		storeSignedIn(localUser(uniqueName("nav")));
		HomeActivity home = home();
		// getNextStartedActivity removes what it returns; null here means Home redirected to
		// neither welcome nor sign-in.
		assertNull(shadowOf(home).getNextStartedActivity());
		Class<?>[] screens = {RequestBloodActivity.class, BloodReceiverActivity.class, ThreadActivity.class,
				FindDonorActivity.class, MyProfileActivity.class, AboutUsActivity.class, SettingsActivity.class};
		// Screen i is reached by position i + 1; with i = 0, position 1 must start
		// RequestBloodActivity. Each call consumes one intent, so every check sees only its own
		// tap.
		for (int i = 0; i < screens.length; i++) {
			clickItem(home, i + 1);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** With no stored user Home asks for a sign-in, and closes when it is cancelled. */
	@Test
	public void noUserGoesToSignInAndCancellingClosesHome() {
		pastWelcome();
		HomeActivity home = home();
		// Home starts the sign-in for a result; the same intent is passed back so the request code
		// matches.
		Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		// An OK result keeps Home open; only a cancelled sign-in finishes it.
		shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, null);
		assertFalse(home.isFinishing());
		shadowOf(home).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}

	/** Job 2: the first launch pages through the welcome and, once signed in, stores the flag. */
	@Test
	public void welcomeSignInStoresFirstLaunchFlag() {
		// No pastWelcome call, so the flag is missing and Home treats this as a first launch.
		HomeActivity home = home();
		Intent welcomeIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		// The welcome is built from Home's own intent, so its result can be relayed back with the
		// right request code.
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();
		WelcomeActivity welcome = controller.get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		assertTrue(fragmentAt(welcome, pager, 0) instanceof WelcomeFragmentSplash);
		for (int page = 1; page <= 2; page++) {
			// Idling lets the pager create the page's fragment and view before the lookup.
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment slide = fragmentAt(welcome, pager, page);
			assertTrue(slide instanceof WelcomeFragmentTutorial);
			ImageView background = (ImageView) slide.getView().findViewById(R.id.imageViewBackground);
			assertEquals(page == 1 ? R.drawable.welcome_background_1 : R.drawable.welcome_background_2,
					shadowOf(background.getDrawable()).getCreatedFromResId());
		}
		// Recreation rebuilds the activity; page 2 must still show its second background
		// afterwards.
		controller.recreate();
		welcome = controller.get();
		pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView restored = (ImageView) fragmentAt(welcome, pager, 2).getView().findViewById(R.id.imageViewBackground);
		assertEquals(R.drawable.welcome_background_2, shadowOf(restored.getDrawable()).getCreatedFromResId());
		((ViewGroup) pager.getParent()).getChildAt(1).performClick();
		Intent signIn = shadowOf(welcome).getNextStartedActivityForResult().intent;
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		shadowOf(welcome).receiveResult(signIn, Activity.RESULT_OK, null);
		assertTrue(welcome.isFinishing());
		// Relays the welcome's own result code and data to Home, as the system would.
		shadowOf(home).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
		// The default is true, so false proves the flag was actually written.
		assertFalse(launchPrefs().getBoolean(context().getString(R.string.preference_first_launch), true));
		assertFalse(home.isFinishing());
	}

	private static Fragment fragmentAt(WelcomeActivity welcome, ViewPager pager, int page) {
		// Uses the tag format FragmentPagerAdapter gives its pages: "android:switcher:" + view id
		// + ":" + position.
		return welcome.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
	}

	/** A welcome left without signing in closes Home and keeps the first-launch flag. */
	@Test
	public void cancelledWelcomeClosesHome() {
		HomeActivity home = home();
		Intent welcomeIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		((ViewGroup) welcome.findViewById(R.id.viewPager).getParent()).getChildAt(1).performClick();
		shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled sign-in leaves the welcome open; only the back press below closes it.
		assertFalse(welcome.isFinishing());
		welcome.onBackPressed();
		assertTrue(welcome.isFinishing());
		shadowOf(home).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
		assertTrue(home.isFinishing());
		// Passes both when the flag was never written and when it is still true.
		assertTrue(launchPrefs().getBoolean(context().getString(R.string.preference_first_launch), true));
	}

	/** Job 15: About us opens from Home and tells what the app does. */
	@Test
	public void aboutUsOpens() {
		pastWelcome();
		storeSignedIn(localUser(uniqueName("about")));
		HomeActivity home = home();
		// Position 6 is About; that activity is then built from the intent Home started.
		clickItem(home, 6);
		Activity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(shows(about.findViewById(android.R.id.content), "blood donors and receivers"));
	}

	/**
	 * Depth-first search. It is true only for a matching TextView that isShown; a hidden match
	 * returns false and the search goes on through the other children.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view.isShown();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	/** Job 16: each check box of Settings turns its own push preference off. */
	@Test
	public void settingsToggleThePushPreferences() {
		pastWelcome();
		storeSignedIn(localUser(uniqueName("set")));
		HomeActivity home = home();
		clickItem(home, 7);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The push switches live in the default preferences, not the launch file.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
		ListView list = settings.getListView();
		String[] keys = {"pref_push_request", "pref_push_message"};
		// Row i toggles keys[i]; each key must start true (or unset) and read false after one tap.
		for (int i = 0; i < keys.length; i++) {
			assertTrue(prefs.getBoolean(keys[i], true));
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
		}
	}

	/** Job 17: Sign out tells the backend, forgets the user and asks for a sign-in that Home needs. */
	@Test
	public void signOutForgetsTheUser() throws Exception {
		pastWelcome();
		storeSignedIn(signUpAtBackend("out", "A+", LAT, LON));
		HomeActivity home = home();
		clickItem(home, 8);
		// Sign-out completes asynchronously, so this waits until Home asks for a sign-in.
		await("sign-in screen", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		assertNull(signedInUser());
		shadowOf(home).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}

	/** Sign out keeps the user when offline, when the backend is down and when it refuses. */
	@Test
	public void failedSignOutKeepsTheUser() throws Exception {
		pastWelcome();
		User user = signUpAtBackend("keep", "A+", LAT, LON);
		storeSignedIn(user);
		HomeActivity home = home();
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The active network is saved first so it can be restored before the backend phases below.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		clickItem(home, 8);
		// Offline, Home toasts and never shows a progress dialog.
		assertEquals("Internet connection not found", ShadowToast.getTextOfLatestToast());
		assertNull(progress(home));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		backendDown(true);
		clickItem(home, 8);
		// The progress dialog fragment is added in a transaction; executing pending ones makes it
		// findable now.
		home.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(progress(home));
		await("progress dismissed", () -> progress(home) == null);
		// The failed request dismisses the progress dialog but keeps the stored user.
		assertEquals(user.userName, signedInUser().userName);

		backendDown(false);
		// A name the backend never saw, so the backend refuses the sign-out.
		storeSignedIn(localUser(uniqueName("ghost")));
		clickItem(home, 8);
		awaitToast("Could not sign out");
		assertNotNull(signedInUser());
		// Refused, the user stays stored and no sign-in is started.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private static Fragment progress(HomeActivity home) {
		for (Fragment f : fragments(home))
			if (f instanceof ProgressDialogFragment) return f;
		return null;
	}

	private static List<Fragment> fragments(HomeActivity home) {
		List<Fragment> all = home.getSupportFragmentManager().getFragments();
		// Turns a null fragment list into an empty one so callers can loop without checks.
		return all == null ? Collections.<Fragment>emptyList() : all;
	}

	/** Job 19: check_status offers the update, opening the store page, and refreshes the stored user. */
	@Test
	public void updateOfferedAndUserRefreshed() throws Exception {
		pastWelcome();
		User user = signUpAtBackend("upd", "O+", LAT, LON);
		// The backend holds the real record and the device a stale copy under the same name; the
		// refresh must replace fullName and phone.
		storeSignedIn(localUser(user.userName));
		// Home needs a location fix for this path.
		giveFix(LAT, LON);
		HomeActivity home = home();
		await("update dialog", () -> dialog(home, HomeActivity.REQUEST_UPDATE) != null);
		await("user refreshed", () -> user.fullName.equals(signedInUser().fullName));
		assertEquals(user.phone, signedInUser().phone);
		click(dialog(home, HomeActivity.REQUEST_UPDATE), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page is opened with a market: URI for the app's package.
		assertEquals("market://details?id=com.fenvetra.lifeline", store.getData().toString());
	}

	private static HomeActivity fifthLaunch() {
		pastWelcome();
		storeSignedIn(localUser(uniqueName("rate")));
		// Each home() is a new launch, so the count must persist across activities: launches 1 to
		// 4 show no prompt.
		for (int launch = 1; launch <= 4; launch++)
			assertNull(dialog(home(), HomeActivity.REQUEST_RATE_NOW));
		HomeActivity fifth = home();
		assertNotNull(dialog(fifth, HomeActivity.REQUEST_RATE_NOW));
		return fifth;
	}

	/** Job 19: the rating prompt comes on the 5th launch, and "Not now" stops it. */
	@Test
	public void ratingAskedOnFifthLaunchUntilNotNow() {
		HomeActivity fifth = fifthLaunch();
		// "Not now" opens nothing, and the next launch must not ask again.
		click(dialog(fifth, HomeActivity.REQUEST_RATE_NOW), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(fifth).getNextStartedActivity());
		assertNull(dialog(home(), HomeActivity.REQUEST_RATE_NOW));
	}

	/** An unanswered prompt comes back; "Rate now" opens the store page and stops it. */
	@Test
	public void rateNowOpensStoreAndStopsAsking() {
		fifthLaunch();
		// The fifth prompt is left unanswered, so the sixth launch shows it again.
		HomeActivity sixth = home();
		click(dialog(sixth, HomeActivity.REQUEST_RATE_NOW), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.fenvetra.lifeline", shadowOf(sixth).getNextStartedActivity().getData().toString());
		// After "Rate now" the seventh launch shows no prompt.
		assertNull(dialog(home(), HomeActivity.REQUEST_RATE_NOW));
	}
}
