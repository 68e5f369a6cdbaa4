/*
 * Robolectric tests of the conversation feed (ThreadActivity), a single conversation
 * (MessageActivity) and push handling in GCMIntentService, all against the backend. Users, blood
 * requests and messages are set up by posting straight to the backend's JSON endpoints; the
 * activities then load asynchronously, so the tests poll with await. Pushes go through deliver,
 * which sends the broadcast, picks up the service intent the receiver starts, and runs that
 * service's onHandleIntent directly on the test thread. The tests check notifications, broadcast
 * intents and backend records.
 */
package com.fenvetra.lifeline;

import static com.fenvetra.lifeline.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends TestSupport {
	/**
	 * Degrees; request() scales them by 1e6 for the backend.
	 */
	private static final double LAT = 24.4, LON = 88.6;

	/** Job 9: each row names the other party, with the last message and blood type; a tap opens that conversation. */
	@Test
	public void feedListsConversationsAndOpensOne() throws Exception {
		User me = signUpAtBackend("feed", "AB-", LAT, LON), donor = signUpAtBackend("donor", "O+", LAT, LON);
		User other = signUpAtBackend("needy", "B+", LAT, LON);
		// Each user files one request, so the conversations are tied to me's request (mine) and
		// other's request (theirs).
		long mine = request(me), theirs = request(other);
		send(donor, me, mine, "I can give blood today");
		send(me, other, theirs, "Is it still needed?");
		storeSignedIn(me);
		ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();
		ListView list = activity.getListView();
		// The feed loads asynchronously; two rows, one per conversation me takes part in.
		await("feed", () -> list.getAdapter().getCount() == 2);
		// Row 1 names the donor (O+) but shows AB-, the blood type of the request mine, while row
		// 0 shows other's B+.
		assertRow(list, 0, other.fullName, "Is it still needed?", "B+");
		assertRow(list, 1, donor.fullName, "I can give blood today", "AB-");
		assertFalse(activity.findViewById(android.R.id.empty).isShown());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		// Tapping row 1 passes the request id as exchange_id, with the donor as sender and me as
		// receiver.
		assertEquals(mine, open.getLongExtra("exchange_id", 0));
		assertEquals(donor.userName, open.getStringExtra("sender_id"));
		assertEquals(me.userName, open.getStringExtra("receiver_id"));
	}

	/** A failed load shows the error layout, tryAgain reloads, and no conversations shows the empty layout. */
	@Test
	public void feedShowsErrorThenEmptyLayoutOnTryAgain() throws Exception {
		storeSignedIn(signUpAtBackend("lone", "B-", LAT, LON));
		backendDown(true);
		ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();
		await("error layout", () -> activity.findViewById(R.id.linearLayoutError).isShown());
		backendDown(false);
		// tryAgain is a click handler and takes a View; the test passes null.
		activity.tryAgain(null);
		await("empty layout", () -> activity.findViewById(R.id.linearLayoutEmpty).isShown());
		assertFalse(activity.findViewById(R.id.linearLayoutError).isShown());
	}

	/** Job 10: the conversation shows the other's messages left, sends one shown right, and both feeds show it. */
	@Test
	public void conversationShowsMessagesAndSendsOne() throws Exception {
		User me = signUpAtBackend("talk", "A-", LAT, LON), donor = signUpAtBackend("giver", "A-", LAT, LON);
		long exchange = request(me);
		send(donor, me, exchange, "Where are you?");
		storeSignedIn(me);
		ActivityController<ThreadActivity> feed = Robolectric.buildActivity(ThreadActivity.class).setup();
		ListView threads = feed.get().getListView();
		await("feed", () -> threads.getAdapter().getCount() == 1);
		threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, threads.getAdapter().getItemId(0));
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
				shadowOf(feed.get()).getNextStartedActivity()).setup().get();
		ListView list = activity.getListView();
		await("messages", () -> list.getAdapter().getCount() == 1);
		// Another user's message sits on the left; the sent one on the right.
		assertEquals(Gravity.LEFT, bubbleGravity(list, 0));
		EditText box = (EditText) activity.findViewById(R.id.editTextMessage);
		box.setText("At the city hospital");
		activity.onSend(null);
		await("sent", () -> list.getAdapter().getCount() == 2);
		assertEquals("At the city hospital", text(list.getAdapter().getView(1, null, list), R.id.textViewMessage));
		assertEquals(Gravity.RIGHT, bubbleGravity(list, 1));
		// A successful send empties the input box.
		assertEquals("", box.getText().toString());
		// Index 1 of the donor's message list is the one just sent, so the message reached the
		// backend under me's name.
		JSONObject held = post("/json/message/get_messages", "exchange_id", String.valueOf(exchange),
				"user_name", donor.userName).getJSONArray("data").getJSONObject(1);
		assertEquals(me.userName, held.getString("sender_user_name"));
		assertEquals("At the city hospital", held.getString("message"));
		assertEquals("At the city hospital", post("/json/message/get_threads", "user_name", donor.userName)
				.getJSONArray("data").getJSONObject(0).getString("message"));
		// Cycling the feed's lifecycle makes it reload, and its row must show the new last
		// message.
		feed.pause().stop().restart().start().resume();
		await("own feed", () -> "At the city hospital".equals(text(threads.getAdapter().getView(0, null, threads),
				R.id.textViewMessage)));
	}

	/** Failed loads and sends are toasts, as is the backend's refusal, and the list stays as it was. */
	@Test
	public void failedLoadAndSendShowToastsAndAddNothing() throws Exception {
		User me = signUpAtBackend("fail", "O-", LAT, LON), other = signUpAtBackend("peer", "O-", LAT, LON);
		storeSignedIn(me);
		// An exchange id that no request has, so the backend refuses the send once it is up.
		Intent intent = new Intent(context(), MessageActivity.class).putExtra("exchange_id", 987654321L)
				.putExtra("sender_id", other.userName).putExtra("receiver_id", me.userName);
		backendDown(true);
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		awaitToast("Could not load messages");
		((EditText) activity.findViewById(R.id.editTextMessage)).setText("Hello");
		activity.onSend(null);
		awaitToast("Could not send message");
		backendDown(false);
		activity.onSend(null);
		awaitToast("No such blood request");
		// Nothing failed is added to the list, and the typed text stays for another try.
		assertEquals(0, activity.getListView().getAdapter().getCount());
		assertEquals("Hello", ((EditText) activity.findViewById(R.id.editTextMessage)).getText().toString());
	}

	/** Job 18: a message push opens the conversation, a blood request push the receiver's profile. */
	@Test
	public void pushesNotifyAndOpenTheirScreens() throws Exception {
		User me = signUpAtBackend("push", "A+", LAT, LON);
		storeSignedIn(me);
		// Type "1" is a message push; exchange_id arrives as the string "42" and must reach the
		// open intent as the long 42.
		push("1", "sender_user_name", "donor7", "receiver_user_name", me.userName, "message", "Coming now",
				"message_id", "7", "exchange_id", "42");
		Notification message = onlyNotification();
		assertEquals("donor7: Coming now", shadowOf(message).getContentText());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast carries the same "sender: message" text as the notification.
		assertEquals("com.fenvetra.lifeline.DISPLAY_MESSAGE", sent.get(sent.size() - 1).getAction());
		assertEquals("donor7: Coming now", sent.get(sent.size() - 1).getStringExtra("message"));
		Intent open = shadowOf(message.contentIntent).getSavedIntent();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(42, open.getLongExtra("exchange_id", 0));
		assertEquals("donor7", open.getStringExtra("sender_id"));
		assertEquals(me.userName, open.getStringExtra("receiver_id"));
		// Cleared so onlyNotification sees only the next push's notification.
		notifications().cancelAll();
		push("1", "sender_user_name", "donor8", "receiver_user_name", me.userName, "message", "On my way",
				"message_id", "8", "exchange_id", "50");
		// The second notification must carry its own exchange id, 50, not the first one's.
		assertEquals(50, shadowOf(onlyNotification().contentIntent).getSavedIntent().getLongExtra("exchange_id", 0));
		notifications().cancelAll();
		// Type "2" is a blood request push; its tap opens the receiver profile with the id extra.
		push("2", "message", "Someone near you needs A+", "exchange_id", "43");
		Notification request = onlyNotification();
		assertEquals("Someone near you needs A+", shadowOf(request).getContentText());
		open = shadowOf(request.contentIntent).getSavedIntent();
		assertEquals(BloodReceiverProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(43, open.getLongExtra("id", 0));
	}

	/** No notification when its setting is off, nor for a message push addressed to another user. */
	@Test
	public void pushesHonourSettingsAndAddressee() throws Exception {
		User me = signUpAtBackend("quiet", "A+", LAT, LON);
		storeSignedIn(me);
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_push_request", false).commit();
		push("1", "sender_user_name", "donor8", "receiver_user_name", me.userName, "message", "Hi",
				"message_id", "8", "exchange_id", "44");
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_push_request", true)
				.putBoolean("pref_push_message", false).commit();
		push("2", "message", "Someone needs A+", "exchange_id", "45");
		push("1", "sender_user_name", "donor8", "receiver_user_name", "someone_else", "message", "Hi",
				"message_id", "9", "exchange_id", "44");
		// Checked once at the end: none of the three pushes may have posted a notification.
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	/** A new registration id is sent under the signed-in user's name; the backend's refusal is a toast. */
	@Test
	public void newRegistrationIdIsSentToTheBackend() throws Exception {
		User me = signUpAtBackend("reg", "O-", LAT, LON);
		storeSignedIn(me);
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-id-1"));
		// The send happens off the test's flow, so this polls the backend record.
		await("registration id at the backend", () -> registrationId(me.userName).equals("reg-id-1"));

		// A user the backend does not know, so the registration is refused.
		User ghost = new User();
		ghost.userName = uniqueName("ghost");
		ghost.bloodType = new BloodType("O-");
		ghost.gender = new User.Gender(1);
		storeSignedIn(ghost);
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-" + ghost.userName));
		awaitToast("Unknown user");
	}

	private static long request(User user) throws Exception {
		// The request's coordinates are degrees times 1e6, so 24.4 becomes about 24,400,000.
		assertEquals(1, post("/json/blood/register_for_blood/", "type", "2", "blood_type", user.bloodType.toString(),
				"age", "30", "contact", user.phone, "message", "Need blood", "latitude", String.valueOf(LAT * 1e6),
				"longitude", String.valueOf(LON * 1e6), "address", "Road 1, Rajshahi", "user_name", user.userName).getInt("success"));
		// A one-item page of the user's requests; each user here has only one, so it holds the
		// request just made.
		return post("/json/blood/get_my_requests", "user_name", user.userName, "limit", "1", "offset", "0")
				.getJSONArray("data").getJSONObject(0).getLong("id");
	}

	private static void send(User from, User to, long exchange, String text) throws Exception {
		// The backend reports success as 1.
		assertEquals(1, post("/json/message/send_message", "sender_user_name", from.userName, "receiver_user_name",
				to.userName, "exchange_id", String.valueOf(exchange), "message", text).getInt("success"));
	}

	private static void assertRow(ListView list, int position, String name, String message, String bloodType) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, text(row, R.id.textViewName));
		assertEquals(message, text(row, R.id.textViewMessage));
		assertEquals(bloodType, text(row, R.id.textViewBloodType));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int bubbleGravity(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The message bubble's LinearLayout gravity shows which side the message sits on.
		return ((LinearLayout.LayoutParams) row.findViewById(R.id.layout).getLayoutParams()).gravity;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification onlyNotification() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		// Exactly one notification must be present.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static String registrationId(String userName) {
		try {
			// Wrapping the checked exceptions lets this be called inside an await condition.
			return post("/json/user/get", "user_name", userName).getJSONObject("data").getString("gcm_registration_id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Extras are key, value pairs; push("2", "message", "x") sets type=2 and message=x. An odd
	 * count throws on extras[i + 1].
	 */
	private static void push(String type, String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type);
		for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
		deliver(push);
	}

	/** Broadcasts as the push service does and runs the service intent that the receiver starts. */
	private static void deliver(Intent broadcast) {
		// Clearing first makes getNextStartedService return the service this broadcast started,
		// not an earlier one.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		context().sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue("the receiver started no service", service != null);
		// onHandleIntent runs synchronously on the test thread; the idle after it runs the toasts
		// and broadcasts it posted.
		Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
