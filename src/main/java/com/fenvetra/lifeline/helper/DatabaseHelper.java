/*
 * Stores the signed-in user as at most one row of a user table in lifeline.db and converts between
 * that row and a User object. Every read and write uses the database that open() obtained, so
 * calls must come between open() and close(). The first open() creates the table through
 * OpenHelper.onCreate(). Writes replace, edit or empty the row, and the last donation date is
 * written through formatDate() and read back through User.setDonationDate().
 */
package com.fenvetra.lifeline.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvetra.lifeline.object.BloodType;
import com.fenvetra.lifeline.object.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps the one signed-in user in a local SQLite table. Call open() before and close() after use.
 */
public class DatabaseHelper {

	private static final String DATABASE_NAME = "lifeline.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade() on existing databases instead of
	 * onCreate().
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_USER = "user";
	private static final String COLUMN_USER_NAME = "user_name";
	private static final String COLUMN_PASSWORD = "password";
	private static final String COLUMN_FULL_NAME = "full_name";
	private static final String COLUMN_PHONE = "phone";
	private static final String COLUMN_LOCATION = "location";
	private static final String COLUMN_DISTRICT = "district";
	private static final String COLUMN_BLOOD_TYPE = "blood_type";
	private static final String COLUMN_GENDER = "gender";
	private static final String COLUMN_GCM_REGISTER_ID = "gcm_register_id";
	private static final String COLUMN_LAST_DONATION_DATE = "last_donation_date";

	private OpenHelper mOpenHelper;
	/**
	 * Null until open() runs; every read and write method goes through it.
	 */
	private SQLiteDatabase mDatabase;

	public DatabaseHelper(Context context) {
		mOpenHelper = new OpenHelper(context);
	}

	public void open() {
		// getWritableDatabase() creates lifeline.db and runs OpenHelper.onCreate() on first use,
		// so the table exists before any query.
		mDatabase = mOpenHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the open helper also closes the database mDatabase refers to; call open() again
		// before any further use.
		mOpenHelper.close();
	}

	/**
	 * Returns the signed-in user, or null when nobody is signed in.
	 */
	public User getUser() {
		// The "1" is the LIMIT argument, so only the first row is read even if more rows were
		// present.
		Cursor cursor = mDatabase.query(TABLE_USER, null, null, null, null, null, null, "1");
		User user = null;
		if (cursor.moveToFirst()) {
			user = new User();
			user.userName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_NAME));
			user.password = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PASSWORD));
			user.fullName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FULL_NAME));
			user.phone = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PHONE));
			user.location = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOCATION));
			user.district = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DISTRICT));
			// Blood type and gender are rebuilt from the text that insertUser() stored through
			// getBloodTypeString() and getGenderString().
			user.bloodType = new BloodType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BLOOD_TYPE)));
			user.gender = new User.Gender(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GENDER)));
			user.gcmRegisterId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GCM_REGISTER_ID));
			user.setDonationDate(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_DONATION_DATE)));
		}
		// The cursor is closed whether or not a row was found.
		cursor.close();
		return user;
	}

	/**
	 * Stores the user as the signed-in one, replacing any earlier user.
	 */
	public void insertUser(User user) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_NAME, user.userName);
		values.put(COLUMN_PASSWORD, user.password);
		values.put(COLUMN_FULL_NAME, user.fullName);
		values.put(COLUMN_PHONE, user.phone);
		values.put(COLUMN_LOCATION, user.location);
		values.put(COLUMN_DISTRICT, user.district);
		values.put(COLUMN_BLOOD_TYPE, user.bloodType.getBloodTypeString());
		values.put(COLUMN_GENDER, user.gender.getGenderString());
		values.put(COLUMN_GCM_REGISTER_ID, user.gcmRegisterId);
		values.put(COLUMN_LAST_DONATION_DATE, formatDate(user.lastDonationDate));

		// The delete and the insert commit together. If either throws, endTransaction() runs
		// without setTransactionSuccessful() and rolls back, so the earlier user stays.
		mDatabase.beginTransaction();
		try {
			mDatabase.delete(TABLE_USER, null, null);
			mDatabase.insert(TABLE_USER, null, values);
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * Changes full name, phone and last donation date on every row, which is the one stored user.
	 * Other columns keep their values, and a null date is stored as null.
	 */
	public void updateUser(String fullName, String phone, Calendar lastDonationDate) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_FULL_NAME, fullName);
		values.put(COLUMN_PHONE, phone);
		values.put(COLUMN_LAST_DONATION_DATE, formatDate(lastDonationDate));
		mDatabase.update(TABLE_USER, values, null, null);
	}

	public void deleteUser() {
		mDatabase.delete(TABLE_USER, null, null);
	}

	/**
	 * "yyyy-MM-dd", the form User.setDonationDate reads; null stays null.
	 */
	private static String formatDate(Calendar date) {
		if (date == null) {
			return null;
		}
		// Example: 7 March 2013 becomes "2013-03-07". Locale.US keeps the digits ASCII whatever
		// the device language.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// user_name is the only column that must be set; every other column may hold null.
			db.execSQL("CREATE TABLE " + TABLE_USER + " ("
					+ COLUMN_USER_NAME + " TEXT NOT NULL, "
					+ COLUMN_PASSWORD + " TEXT, "
					+ COLUMN_FULL_NAME + " TEXT, "
					+ COLUMN_PHONE + " TEXT, "
					+ COLUMN_LOCATION + " TEXT, "
					+ COLUMN_DISTRICT + " TEXT, "
					+ COLUMN_BLOOD_TYPE + " TEXT, "
					+ COLUMN_GENDER + " TEXT, "
					+ COLUMN_GCM_REGISTER_ID + " TEXT, "
					+ COLUMN_LAST_DONATION_DATE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
