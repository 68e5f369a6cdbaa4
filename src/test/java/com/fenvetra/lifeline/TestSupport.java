package com.fenvetra.lifeline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.fenvetra.lifeline.backend.StandInBackend;
import com.fenvetra.lifeline.helper.DatabaseHelper;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The tests' base: the stand-in backend before each test, waiting for callbacks, users and location fixes. */
abstract class TestSupport {
	static final int LATEST_VERSION = 2;
	private static final AtomicInteger counter = new AtomicInteger();

	@Before
	public void startTheBackend() {
		startBackend();
	}

	@After
	public void bringTheBackendBackUp() {
		backendDown(false);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs before each test: Robolectric installs Conscrypt per test, and the backend's TLS needs it. */
	static void startBackend() {
		StandInBackend.start(LATEST_VERSION);
	}

	/** Makes every backend call fail, as when the network or the backend is down, until called with false. */
	static void backendDown(boolean down) {
		if (down) System.setProperty(StandInBackend.DOWN, "true");
		else System.clearProperty(StandInBackend.DOWN);
	}

	/** Idles the main looper until the condition holds, failing after 30 s. */
	static void await(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void awaitToast(String text) {
		await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Posts form fields straight to the stand-in backend, as the test's own setup. */
	static JSONObject post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL("https://api.bloodbank.example" + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(answer);
		}
		return new JSONObject(answer.toString("UTF-8"));
	}

	static String uniqueName(String prefix) {
		return prefix + counter.incrementAndGet() + "_" + (System.nanoTime() % 100000000);
	}

	/** Signs a new user up at the backend, at a place given in degrees. */
	static User signUpAtBackend(String prefix, String bloodType, double latitude, double longitude) throws Exception {
		User user = new User();
		user.userName = uniqueName(prefix);
		user.password = "secret1";
		user.fullName = "Full " + user.userName;
		user.phone = "01712345678";
		user.bloodType = new BloodType(bloodType);
		user.gender = new User.Gender(1);
		JSONObject answer = post("/json/user/sign_up", "submit", "submit", "user_name", user.userName,
				"password", user.password, "gcm_id", "", "full_name", user.fullName, "email", user.userName + "@mail.example",
				"contact_no", user.phone, "blood_type", bloodType, "gender", "1",
				"latitude", String.valueOf(latitude * 1e6), "longitude", String.valueOf(longitude * 1e6), "address", "Road 1, Dhaka");
		assertTrue(answer.toString(), answer.getInt("success") == 1);
		return user;
	}

	/** Stores the user as the signed-in one, as a sign-in does. */
	static void storeSignedIn(User user) {
		DatabaseHelper db = new DatabaseHelper(context());
		db.open();
		db.insertUser(user);
		db.close();
	}

	static User signedInUser() {
		DatabaseHelper db = new DatabaseHelper(context());
		db.open();
		User user = db.getUser();
		db.close();
		return user;
	}

	/** Gives the network provider a last known fix at the place, in degrees. */
	static Location giveFix(double latitude, double longitude) {
		Location location = fixAt(latitude, longitude);
		shadowOf(networkOnly()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		return location;
	}

	/** Enables the network provider, with no fix yet. */
	static LocationManager networkOnly() {
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return manager;
	}

	static Location fixAt(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/**
	 * android-async-http 1.4.4 holds a response handler only weakly: a GC before the main looper runs
	 * would drop its callbacks. Registered for every test in robolectric.properties.
	 */
	@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
	public static class StrongResponder {
		private Object responder;

		@Filter(order = Filter.Order.AFTER)
		protected void __constructor__(AsyncHttpResponseHandler responder) {
			this.responder = responder;
		}
	}

	/** A geocoder that names the place it is asked about, as a geocoding service would. */
	@Implements(Geocoder.class)
	public static class NamingGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, String.format(Locale.US, "Road %.3f %.3f", latitude, longitude));
			address.setLocality("Dhaka");
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return Collections.singletonList(address);
		}
	}
}
