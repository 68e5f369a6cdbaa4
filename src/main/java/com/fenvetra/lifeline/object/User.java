/*
 * Holds a user's profile in public fields and sends the account calls: sign-in from bare
 * credentials, sign-up from the filled fields, and a search for nearby receivers of the user's
 * blood type. The last donation date is parsed from and formatted to day-level text, and the
 * nested Gender maps a 1 or 2 code to its label the same way BloodType does. Every instance shares
 * one static AsyncHttpClient, whose posts return at once and report to the given handler.
 */
package com.fenvetra.lifeline.object;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.ServerConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class User
{
    private static AsyncHttpClient client = new AsyncHttpClient();
    public String eMailAddress, location, password, fullName,
            gcmRegisterId, userName, phone, district;
    public Gender gender;
    public BloodType bloodType;
    public long id;
    public Calendar lastDonationDate;
    /**
     * Boxed Doubles in degrees that start null; each request that scales them unboxes them, which
     * throws NullPointerException if either is unset.
     */
    public Double mapLatitude, mapLongitude;
    public String mapAddress;

    /**
     * Static because it needs no User object; the three values are sent as given.
     */
    public static void signInUser(String userName, String password,
                                  String gcmRegistrationId, AsyncHttpResponseHandler callback)
    {
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("password", password);
        params.put("gcm_id", gcmRegistrationId);
        params.put("user_name", userName);

        client.post("https://api.donorapp.example/json/user/sign_in/", params, callback);
    }

    /**
     * Sends every profile field. bloodType, gender, mapLatitude and mapLongitude must be non-null,
     * or the call throws NullPointerException before anything is posted.
     */
    public void signUpUser(JsonHttpResponseHandler callback)
    {
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("submit", "submit");
        params.put("user_name", userName);
        params.put("password", password);
        params.put("gcm_id", gcmRegisterId);
        params.put("full_name", fullName);
        params.put("email", eMailAddress);
        // The date field is sent only when known. Calendar.MONTH counts from 0, hence the + 1:
        // month index 2 goes out as "03".
        if (lastDonationDate != null)
        {
            params.put("last_donation_date", String.format("%04d-%02d-%02d",
                    lastDonationDate.get(Calendar.YEAR),
                    lastDonationDate.get(Calendar.MONTH) + 1,
                    lastDonationDate.get(Calendar.DAY_OF_MONTH)));
        }
        params.put("contact_no", phone);
        // Sign-up sends the blood type label, such as "AB-", while getBloodRecipients sends the
        // numeric code.
        params.put("blood_type", bloodType.getBloodTypeString());
        params.put("gender", String.valueOf(gender.getGender()));
        // Degrees are scaled to millionths and written by Double.toString, so 90.5 goes out as
        // "9.05E7".
        params.put("latitude", String.valueOf(mapLatitude * 1e6));
        params.put("longitude", String.valueOf(mapLongitude * 1e6));
        params.put("address", mapAddress);

        client.post("https://api.donorapp.example/json/user/sign_up", params, callback);
    }

    /**
     * Receivers near the user who need the user's blood type. bloodType, mapLatitude and
     * mapLongitude must be set.
     */
    public void getBloodRecipients(int offset, int limit, JsonHttpResponseHandler callback)
    {
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("latitude", String.valueOf(mapLatitude * 1e6));
        params.put("longitude", String.valueOf(mapLongitude * 1e6));
        // The numeric code, such as 4 for AB+, not the label.
        params.put("blood_type", String.valueOf(bloodType.getBloodType()));

        client.post("https://api.donorapp.example/json/blood/get_receivers", params, callback);
    }

    public void setDonationDate(String time)
    {
        // Expects year-month-day text; null, empty or unparseable input keeps the previous
        // lastDonationDate, and parsing uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar result = Calendar.getInstance();
        if (time != null && time.length() > 0)
        {
            try
            {
                result.setTime(sdf.parse(time));
                lastDonationDate = result;
            }
            catch (ParseException ignored)
            {
            }
        }
    }

    /**
     * Formats the date as a two-digit day, the short US month name and a four-digit year; returns
     * an empty string when no date is set.
     */
    public String getReadableDonationDate()
    {
        String time = "";

        if (lastDonationDate == null)
        {
            return time;
        }

        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
        String monthName = monthFormat.format(lastDonationDate.getTime());

        if (lastDonationDate != null)
        {
            time = String.format(Locale.getDefault(),
                    "%02d %s, %04d",
                    lastDonationDate.get(Calendar.DAY_OF_MONTH),
                    monthName,
                    lastDonationDate.get(Calendar.YEAR));
        }

        return time;
    }

    /**
     * Two-way map between code 1 or 2 and "Male" or "Female", synced by refresh on construction.
     * An unknown code leaves the label null, an unknown label leaves the code at 0, and a null
     * label throws NullPointerException.
     */
    public static class Gender
    {
        private int mGender;
        private String mGenderString;

        public Gender(int gender)
        {
            mGender = gender;
            refresh(true);
        }

        public Gender(String gender)
        {
            mGenderString = gender;
            refresh(false);

        }

        public int getGender()
        {
            return mGender;
        }

        public String getGenderString()
        {
            return mGenderString;
        }

        /**
         * Returns two new objects, codes 1 and 2 in that order.
         */
        public static List<Gender> getAllGenders()
        {
            List<Gender> genders = new ArrayList<>();

            for (int i = 1; i < 3; i++)
            {
                Gender newGender = new Gender(i);
                genders.add(newGender);
            }

            return genders;
        }

        private void refresh(boolean refreshString)
        {
            if (refreshString)
            {
                switch (mGender)
                {
                    case 1:
                        mGenderString = "Male";
                        break;

                    case 2:
                        mGenderString = "Female";
                        break;
                }
            }
            else
            {
                if (mGenderString.equals("Male"))
                {
                    mGender = 1;
                }
                else if (mGenderString.equals("Female"))
                {
                    mGender = 2;
                }
            }
        }

        @Override
        public String toString()
        {
            // Returns the label, which is null when the code was neither 1 nor 2.
            return mGenderString;
        }
    }
}
