/*
 * Robolectric tests drive the account screens with helpers inherited from TestSupport, such as
 * signUpAtBackend, post, backendDown, await and storeSignedIn. They type into real views, click
 * buttons found by their labels and read toasts through ShadowToast. Results between screens are
 * passed by hand: a test takes the intent the caller started, builds the next activity from it and
 * returns the result with receiveResult(). Outcomes are checked in two places: the local store
 * through signedInUser(), and the backend's records through post() to its JSON endpoints.
 */
package com.fenvetra.lifeline;

import static com.fenvetra.lifeline.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvetra.lifeline.object.User;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5, 13 and 14: sign in, sign up, forgot password, my profile, change password. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.NamingGeocoder.class)
public class AccountTest extends TestSupport {
	/**
	 * setup() takes the activity through create, start, post-create, resume and visible, so its
	 * layout is ready before the test types.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Only the most recent toast is read, so each check must come before a later action shows
	 * another toast.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types into the fields given as id, text, id, text... */
	private static void type(Activity activity, Object... idsAndTexts) {
		// Arguments must come in pairs: an odd count makes idsAndTexts[i + 1] run past the end,
		// and no arguments at all type nothing.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
	}

	/** The button showing the label; fails when there is none. */
	private static View button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches every view whose text contains the label, ignoring case, so
		// the loop keeps only a Button whose text equals the label exactly.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
		throw new AssertionError("no button " + label);
	}

	private static View saveOf(FragmentActivity activity, int fragment) {
		// Both fragments on My profile have a buttonSave, so the search starts from the chosen
		// fragment's own view rather than from the activity.
		return activity.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.buttonSave);
	}

	/** Types into the fields, clicks the button and checks the toast it shows at once. */
	private static void see(Activity activity, View button, String toast, Object... idsAndTexts) {
		type(activity, idsAndTexts);
		// Resetting first keeps an earlier toast from passing for this click's. The assertion does
		// not wait, so see() only suits checks that fail before any request goes out.
		ShadowToast.reset();
		button.performClick();
		assertEquals(toast, toast());
	}

	private static void pickDate(int year, int month, int day) {
		// The dialog is the one opened by the last date-button click. The month is zero-based, so
		// pickDate(2013, 2, 7) means 7 March 2013.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive click posted to the main thread before the caller
		// reads the button label.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SignInActivity signIn(String userName, String password) {
		SignInActivity activity = start(SignInActivity.class, null);
		type(activity, R.id.editTextUserName, userName, R.id.editTextPassword, password);
		// There is no wait here; each caller decides whether to await the screen finishing or a
		// toast.
		button(activity, "Sign in").performClick();
		return activity;
	}

	/** Job 3: a signed-in user is stored and the screen closes with RESULT_OK. */
	@Test
	public void signInStoresTheUserAndCloses() throws Exception {
		User user = signUpAtBackend("sign", "B+", 23.8, 90.4);
		// The test signs in with "secret1", the password it relies on signUpAtBackend having
		// registered.
		SignInActivity activity = signIn(user.userName, "secret1");
		await("sign in", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Logged in as " + user.userName, toast());
		User u = signedInUser();
		// The local copy is compared as one joined string, so any mismatched field shows up in a
		// single failure message.
		assertEquals(user.userName + " B+ Male Road 1, Dhaka Dhaka",
				String.join(" ", u.userName, u.bloodType.toString(), u.gender.toString(), u.location, u.district));
	}

	/** Empty fields, a wrong password and a network failure are toasts; nothing is stored. */
	@Test
	public void signInErrorsAreToasts() throws Exception {
		User user = signUpAtBackend("signerr", "O-", 23.8, 90.4);
		// An empty password fails on this first click, before any request, which is why the toast
		// is read without waiting.
		SignInActivity activity = signIn(user.userName, "");
		assertEquals("Please enter both you user name and password.", toast());
		View signIn = button(activity, "Sign in");
		see(activity, signIn, "Please enter both you user name and password.",
				R.id.editTextUserName, "", R.id.editTextPassword, "secret1");
		// The wrong-password check needs the backend, so the test waits for the toast instead of
		// reading it at once.
		type(activity, R.id.editTextUserName, user.userName, R.id.editTextPassword, "wrong1");
		signIn.performClick();
		awaitToast("Wrong user name or password");
		type(activity, R.id.editTextPassword, "secret1");
		// With the backend down, the same click must give the network toast, leave the screen open
		// and store nobody.
		backendDown(true);
		signIn.performClick();
		awaitToast("Network error");
		assertFalse(activity.isFinishing());
		assertNull(signedInUser());
	}

	/** Job 4: sign up from sign-in stores the user, closes both screens; the user then signs in. */
	@Test
	public void signUpStoresTheUserWhoCanThenSignIn() throws Exception {
		giveFix(23.8, 90.4);
		SignInActivity signIn = start(SignInActivity.class, null);
		button(signIn, "Sign up").performClick();
		// The sign-up intent is taken from what sign-in started, so the result can later be
		// returned against that same request.
		Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
		SignUpActivity signUp = start(SignUpActivity.class, intent);
		Spinner places = (Spinner) signUp.findViewById(R.id.spinnerLocation);
		// The location spinner fills asynchronously after giveFix(), and the form cannot be sent
		// until it has entries.
		await("address", () -> places.getCount() > 0);
		String name = uniqueName("up");
		// Besides these fields, the spinner positions set below, 7 and 1, are the entries the
		// expected string reads as AB- and Female.
		type(signUp, R.id.editTextUserName, name, R.id.editTextFullName, "Ana Rahman", R.id.editTextPassword, "pass1",
				R.id.editTextPasswordRetype, "pass1", R.id.editTextContactNo, "01911223344", R.id.editTextEmail, "ana@mail.example");
		((Spinner) signUp.findViewById(R.id.spinnerBloodType)).setSelection(7);
		((Spinner) signUp.findViewById(R.id.spinnerGender)).setSelection(1);
		button(signUp, "Last blood donation date").performClick();
		pickDate(2013, 2, 7);
		// Looking the button up by its new label asserts that it now shows 07-03-2013.
		button(signUp, "07-03-2013");
		button(signUp, "Sign up").performClick();
		await("sign up", signUp::isFinishing);
		// Sign-up's result is handed to sign-in by hand, and sign-in must then close with
		// RESULT_OK as well.
		shadowOf(signIn).receiveResult(intent, shadowOf(signUp).getResultCode(), null);
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

		User u = signedInUser();
		// %tF prints the Calendar as 2013-03-07, the same form the backend returns, so one
		// expected string serves both checks.
		String expected = name + " AB- Female Road 23.800 90.400, Dhaka 2013-03-07";
		assertEquals(expected, String.format("%s %s %s %s %tF", u.userName, u.bloodType, u.gender, u.location, u.lastDonationDate));
		JSONObject held = post("/json/user/get", "user_name", name).getJSONObject("data");
		assertEquals(expected, String.join(" ", held.getString("user_name"), held.getString("blood_type"), held.getString("gender"),
				held.getString("location"), held.getString("last_donation_date")));
		// 23800000 and 90400000 are the fix's 23.8 and 90.4 multiplied by one million; the new
		// donor's contact number must appear in the AB- search.
		assertTrue(post("/json/user/nearby_users", "latitude", "23800000", "longitude", "90400000", "blood_type", "AB-")
				.toString().contains("01911223344"));

		// This final sign-in shows that the backend accepts the new name with pass1.
		await("sign in as the new user", signIn(name, "pass1")::isFinishing);
	}

	/** Sign up waits for a location, checks the form in order; a taken name shows the backend's message. */
	@Test
	public void signUpChecksTheFormInOrder() throws Exception {
		User taken = signUpAtBackend("taken", "O+", 23.8, 90.4);
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is switched on, so the screen has an enabled provider but no
		// fix until simulateLocation() below.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SignUpActivity a = start(SignUpActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		View signUp = button(a, "Sign up");
		see(a, signUp, "Waiting for location");
		shadowOf(manager).simulateLocation(giveFix(23.8, 90.4));
		Spinner places = (Spinner) a.findViewById(R.id.spinnerLocation);
		await("address", () -> places.getCount() > 0);

		// Each see() types only its own fields, so earlier text stays. The toasts show the order
		// of checks: user name, its characters, password, retype, match, full name, password
		// length, then email.
		see(a, signUp, "Please enter an user name");
		see(a, signUp, "User name must contain only alphanumeric characters, underscores and hyphens",
				R.id.editTextUserName, "ana rahman");
		// taken.userName passes every local check, so the clash is only found at the backend at
		// the end.
		see(a, signUp, "Please enter a password", R.id.editTextUserName, taken.userName);
		see(a, signUp, "Please retype your password", R.id.editTextPassword, "abc");
		see(a, signUp, "Your passwords do not match", R.id.editTextPasswordRetype, "abd");
		see(a, signUp, "Please enter your full name", R.id.editTextPasswordRetype, "abc");
		// abc now matches its retype but has three characters, one short of the four required.
		see(a, signUp, "Your password must contain four or more characters", R.id.editTextFullName, "Ana Rahman");
		see(a, signUp, "You must enter a valid email address", R.id.editTextPassword, "abcd", R.id.editTextPasswordRetype, "abcd");
		type(a, R.id.editTextEmail, "ana@mail.example");
		signUp.performClick();
		// Only the backend knows the name is taken, so this toast is awaited rather than read at
		// once.
		awaitToast("The user name " + taken.userName + " is already taken");
		assertFalse(a.isFinishing());
		assertNull(signedInUser());
	}

	/** Job 5: recovery opens the success screen; closing it closes recovery, not sign-in. */
	@Test
	public void forgotPasswordOpensTheSuccessScreen() throws Exception {
		User user = signUpAtBackend("forgot", "A+", 23.8, 90.4);
		SignInActivity signIn = start(SignInActivity.class, null);
		button(signIn, "Forgot password?").performClick();
		Intent forgotIntent = shadowOf(signIn).getNextStartedActivityForResult().intent;
		ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, forgotIntent);
		type(forgot, R.id.editTextUserNameOrEmail, user.userName);
		button(forgot, "Recover password").performClick();
		// The started list still holds the recovery screen itself, so the wait is for the success screen.
		await("success screen", () -> ForgotPasswordSuccessActivity.class.getName()
				.equals(shadowOf(forgot).peekNextStartedActivity().getComponent().getClassName()));
		// getNextStartedActivity() removes the intent that was only peeked at above.
		Intent intent = shadowOf(forgot).getNextStartedActivity();
		assertEquals(ForgotPasswordSuccessActivity.class.getName(), intent.getComponent().getClassName());
		ForgotPasswordSuccessActivity success = start(ForgotPasswordSuccessActivity.class, intent);
		button(success, "OK").performClick();
		assertTrue(success.isFinishing());
		// The success screen's RESULT_OK, returned by hand, is what closes the recovery screen.
		shadowOf(forgot).receiveResult(intent, shadowOf(success).getResultCode(), null);
		assertTrue(forgot.isFinishing());
		shadowOf(signIn).receiveResult(forgotIntent, shadowOf(forgot).getResultCode(), null);
		// Sign-in receives the recovery screen's result but stays open, unlike after a sign-up.
		assertFalse(signIn.isFinishing());
	}

	/** An unknown name shows the backend's message, a network failure "Network failed"; no screen opens. */
	@Test
	public void forgotPasswordErrorsAreToasts() {
		ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
		// A fresh unique name ensures that no user matches it.
		type(forgot, R.id.editTextUserNameOrEmail, uniqueName("nobody"));
		button(forgot, "Recover password").performClick();
		awaitToast("No user has that user name or e-mail");
		backendDown(true);
		button(forgot, "Recover password").performClick();
		awaitToast("Network failed");
		// getNextStartedActivity() gives null here because neither click started an activity.
		assertNull(shadowOf(forgot).getNextStartedActivity());
		assertFalse(forgot.isFinishing());
	}

	/** Job 13: My profile loads the user from the backend and saves the edited name, contact and date there. */
	@Test
	public void myProfileLoadsAndSaves() throws Exception {
		User user = signUpAtBackend("profile", "B-", 23.8, 90.4);
		// Setting a donation date at the backend first gives the date button a known label to look
		// for.
		post("/json/user/edit_profile", "user_name", user.userName, "last_donation_date", "2013-03-07");
		storeSignedIn(user);
		MyProfileActivity activity = start(MyProfileActivity.class, null);
		EditText fullName = (EditText) activity.findViewById(R.id.editTextFullName);
		// A non-empty full name is how the test knows the profile has arrived from the backend.
		await("profile", () -> fullName.length() > 0);
		assertEquals(user.fullName, fullName.getText().toString());
		assertEquals("01712345678", ((EditText) activity.findViewById(R.id.editTextContactNumber)).getText().toString());
		View date = button(activity, "07 Mar, 2013");

		type(activity, R.id.editTextFullName, "Nadia Islam", R.id.editTextContactNumber, "01898765432");
		date.performClick();
		// The picker opens on the year of the stored date, 2013.
		assertEquals(2013, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
		pickDate(2014, 0, 5);
		button(activity, "05 Jan, 2014");
		saveOf(activity, R.id.fragmentMyProfile).performClick();
		awaitToast("Saved");
		assertTrue(activity.isFinishing());
		JSONObject held = post("/json/user/get", "user_name", user.userName).getJSONObject("data");
		assertEquals("Nadia Islam 01898765432 2014-01-05",
				String.join(" ", held.getString("full_name"), held.getString("phone"), held.getString("last_donation_date")));
	}

	/** My profile closes when it cannot load; it refuses an empty full name and a contact not 11 or 14 long. */
	@Test
	public void myProfileRefusesBadInput() throws Exception {
		User user = signUpAtBackend("profbad", "B-", 23.8, 90.4);
		storeSignedIn(user);
		// The backend goes down before the screen starts, so the load fails and the screen closes
		// itself.
		backendDown(true);
		MyProfileActivity failed = start(MyProfileActivity.class, null);
		await("closed", failed::isFinishing);
		assertEquals("Could not connect to network", toast());
		backendDown(false);

		MyProfileActivity a = start(MyProfileActivity.class, null);
		await("profile", () -> ((EditText) a.findViewById(R.id.editTextFullName)).length() > 0);
		View save = saveOf(a, R.id.fragmentMyProfile);
		see(a, save, "Please enter your full name", R.id.editTextFullName, "");
		// 0171234567 has 10 characters and 017123456789 has 12; both are refused before any
		// request.
		see(a, save, "Contact number must contain 11 or 14 digits", R.id.editTextFullName, "Nadia", R.id.editTextContactNumber, "0171234567");
		see(a, save, "Contact number must contain 11 or 14 digits", R.id.editTextContactNumber, "017123456789");
		// +8801712345678 is 14 characters long and is accepted once the backend is back.
		type(a, R.id.editTextContactNumber, "+8801712345678");
		backendDown(true);
		save.performClick();
		// A failed save leaves the screen open, so the same click can be tried again.
		awaitToast("Connection error");
		assertFalse(a.isFinishing());
		backendDown(false);
		save.performClick();
		awaitToast("Saved");
		assertEquals("+8801712345678", post("/json/user/get", "user_name", user.userName).getJSONObject("data").getString("phone"));
	}

	/** Job 14: after a change on My profile the new password signs in at the backend, the old doesn't. */
	@Test
	public void changePasswordMakesTheNewOneSignIn() throws Exception {
		User user = signUpAtBackend("pass", "O+", 23.8, 90.4);
		storeSignedIn(user);
		MyProfileActivity activity = start(MyProfileActivity.class, null);
		// secret1 is the password that the sign-in test also uses for users made by
		// signUpAtBackend.
		type(activity, R.id.editTextOldPassword, "secret1", R.id.editTextNewPassword, "newpass1",
				R.id.editTextConfirmNewPassword, "newpass1");
		saveOf(activity, R.id.fragmentChangePassword).performClick();
		awaitToast("Saved");
		assertTrue(activity.isFinishing());
		// A password change closes My profile with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, post("/json/user/sign_in", "user_name", user.userName, "password", "newpass1").getInt("success"));
		// A success of 0 for the old password shows that the backend now rejects it.
		assertEquals(0, post("/json/user/sign_in", "user_name", user.userName, "password", "secret1").getInt("success"));
	}

	/** Change password checks match, then length, then the old password; a wrong old one shows the backend's message. */
	@Test
	public void changePasswordRefusesBadInput() throws Exception {
		User user = signUpAtBackend("passbad", "O+", 23.8, 90.4);
		storeSignedIn(user);
		MyProfileActivity a = start(MyProfileActivity.class, null);
		View save = saveOf(a, R.id.fragmentChangePassword);
		// abc against abd fails the match check before the length is looked at.
		see(a, save, "New passwords do not match", R.id.editTextNewPassword, "abc", R.id.editTextConfirmNewPassword, "abd");
		see(a, save, "The password must contain four or more characters", R.id.editTextConfirmNewPassword, "abc");
		// With matching four-character passwords, the only remaining gap is the empty old
		// password.
		see(a, save, "Please enter your password first", R.id.editTextNewPassword, "abcd", R.id.editTextConfirmNewPassword, "abcd");
		type(a, R.id.editTextOldPassword, "wrong1");
		save.performClick();
		awaitToast("The old password is wrong");
		assertFalse(a.isFinishing());
		// A refused change leaves the registered password working.
		assertEquals(1, post("/json/user/sign_in", "user_name", user.userName, "password", "secret1").getInt("success"));
	}
}
