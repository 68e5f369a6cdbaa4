/*
 * Checks how blood type and gender codes map to labels, and how exchangers, messages, threads and
 * users turn stored timestamps into readable text around the current day.
 */
package com.fenvetra.lifeline;

import static org.junit.Assert.assertEquals;

import com.fenvetra.lifeline.object.BloodExchanger;
import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.Message;
import com.fenvetra.lifeline.object.Thread;
import com.fenvetra.lifeline.object.User;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The label and time rules that every list and form rests on. */
@RunWith(RobolectricTestRunner.class)
public class ObjectRulesTest {

	@Test
	public void bloodTypeAndGenderLabelsMatchTheirCodes() {
		// List index equals code: 0 is the catch-all entry, and 1 to 8 are the real types.
		String[] labels = {"All blood types", "O+", "A+", "B+", "AB+", "O-", "A-", "B-", "AB-"};
		List<BloodType> all = BloodType.getAllBloodTypes(true);
		assertEquals(9, all.size());
		for (int code = 0; code < 9; code++) {
			assertEquals(labels[code], all.get(code).toString());
			assertEquals(code, new BloodType(labels[code]).getBloodType());
		}
		// With false the catch-all is left out. An unknown label falls back to code 0, and code 3
		// maps to B+.
		assertEquals("O+", BloodType.getAllBloodTypes(false).get(0).toString());
		assertEquals(0, new BloodType("X").getBloodType());
		assertEquals("B+", new BloodType(3L).toString());

		// Gender codes are Male 1 and Female 2; any other label gives 0.
		assertEquals(1, new User.Gender("Male").getGender());
		assertEquals(2, new User.Gender("Female").getGender());
		assertEquals("Female", User.Gender.getAllGenders().get(1).getGenderString());
		assertEquals(0, new User.Gender("?").getGender());
	}

	/**
	 * Calendar months are zero-based, hence the +1: 5 March 2013 at 13:07 gives 2013-03-05
	 * 13:07:00.
	 */
	private static String stamp(Calendar day, int hour, int minute) {
		return String.format("%04d-%02d-%02d %02d:%02d:00", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH), hour, minute);
	}

	@Test
	public void readableTimesShowTodayYesterdayOtherDaysAndTwelveOClock() {
		Calendar today = Calendar.getInstance();
		BloodExchanger exchanger = new BloodExchanger();
		// Hour 0 reads as 12 AM and hour 13 as 01 PM.
		exchanger.setTimeText(stamp(today, 0, 5));
		assertEquals("Today at 12:05 AM", exchanger.getReadableTime());
		exchanger.setTimeText(stamp(today, 13, 7));
		assertEquals("Today at 01:07 PM", exchanger.getReadableTime());
		// Text that does not parse keeps the last readable time.
		exchanger.setTimeText("not a time");
		assertEquals("Today at 01:07 PM", exchanger.getReadableTime());

		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Skipped on 1 January, when yesterday falls in the previous year.
		if (today.get(Calendar.DAY_OF_YEAR) > 1) {
			exchanger.setTimeText(stamp(yesterday, 12, 30));
			assertEquals("Yesterday at 12:30 PM", exchanger.getReadableTime());
		}
		// Other days show the day, the full month and the time.
		exchanger.setTimeText("2013-03-05 12:30:00");
		assertEquals("05 March, 12:30 PM", exchanger.getReadableTime());

		Message message = new Message();
		message.setTimeString("2013-03-05 12:30:00");
		assertEquals("05 March, 12:30 PM", message.getReadableTime());
		message.setTimeString("2013-03-05 15:07:00");
		assertEquals("05 March, 03:07 PM", message.getReadableTime());

		// A thread shows only the short month and the day.
		Thread thread = new Thread();
		thread.setTimeString("2013-03-05 15:07:00");
		assertEquals("Mar 05", thread.getReadableTime());

		User user = new User();
		// No donation date gives an empty string.
		assertEquals("", user.getReadableDonationDate());
		user.setDonationDate("2014-01-09");
		assertEquals("09 Jan, 2014", user.getReadableDonationDate());
	}
}
