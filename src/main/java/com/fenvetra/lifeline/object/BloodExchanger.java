/*
 * Holds one blood donation or request exchange, with who posted it, blood type, contact, position
 * and status flags, and sends the server calls that list, cancel or mark such exchanges received.
 * Time arrives as server text through setTimeText, which also fills the Calendar read by
 * getReadableTime; setTime sets only the Calendar and leaves the text alone. All instances share
 * one static AsyncHttpClient, so each post returns at once and its result reaches the given
 * handler later.
 */
package com.fenvetra.lifeline.object;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.ServerConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BloodExchanger
{
    /**
     * Values for mExchangerType; setExchangerType stores any int without checking it against
     * these.
     */
    public static final int EXCHANGER_TYPE_DONOR = 1;
    public static final int EXCHANGER_TYPE_RECEIVER = 2;

    /**
     * Server time text uses a 24-hour clock with seconds; it is parsed with Locale.US so the
     * device locale does not change how it is read.
     */
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private long mId;
    private int mExchangerType;
    private String mUserName;
    private String mFullName;
    private String mLocation;
    private BloodType mBloodType;
    private String mMessage;
    private String mContact;
    private int mLatitude;
    private int mLongitude;
    private Calendar mTime;
    private boolean mCancelled;
    private boolean mReceived;
    private String mTimeText;

    private static AsyncHttpClient client = new AsyncHttpClient();

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        mId = id;
    }

    public boolean isCancelled()
    {
        return mCancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        mCancelled = cancelled;
    }

    public boolean isReceived()
    {
        return mReceived;
    }

    public void setReceived(boolean received)
    {
        mReceived = received;
    }

    public int getExchangerType()
    {
        return mExchangerType;
    }

    public void setExchangerType(int exchangerType)
    {
        mExchangerType = exchangerType;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    public String getFullName()
    {
        return mFullName;
    }

    public void setFullName(String fullName)
    {
        mFullName = fullName;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public void setLocation(String location)
    {
        mLocation = location;
    }

    public BloodType getBloodType()
    {
        return mBloodType;
    }

    public void setBloodType(BloodType bloodType)
    {
        mBloodType = bloodType;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public String getContact()
    {
        return mContact;
    }

    public void setContact(String contact)
    {
        mContact = contact;
    }

    public int getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(int latitude)
    {
        mLatitude = latitude;
    }

    public int getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(int longitude)
    {
        mLongitude = longitude;
    }

    public Calendar getTime()
    {
        return mTime;
    }

    public void setTime(Calendar time)
    {
        // Stores a copy, so later changes to the caller's Calendar do not reach this exchange; a
        // null argument throws NullPointerException.
        mTime = (Calendar) time.clone();
    }

    public String getTimeText()
    {
        return mTimeText;
    }

    public void setTimeText(String time)
    {
        // The text is kept even when it cannot be parsed; null, empty or unparseable text leaves
        // mTime as it was, so an earlier time survives a bad update.
        mTimeText = time;

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        Calendar result = Calendar.getInstance();
        if (time != null && time.length() > 0)
        {
            try
            {
                // The parsed time is read in the device's default time zone.
                result.setTime(sdf.parse(time));
                mTime = result;
            }
            catch (ParseException ignored)
            {
            }
        }
    }

    /**
     * Picks one of three forms by comparing year and day of year with now: "Today at 03:07 PM",
     * "Yesterday at 03:07 PM", or the two-digit day and full month name with the time and no year.
     * Returns an empty string when no time is set.
     */
    public String getReadableTime()
    {
        String time = "";

        if (mTime != null)
        {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
            String monthName = monthFormat.format(mTime.getTime());

            Calendar today = Calendar.getInstance();
            // Yesterday comes from stepping a copy of today back one day, so on the first day of a
            // year it lands in the previous year and the YEAR check still matches.
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (mTime.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    mTime.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
            {
                // Calendar.HOUR runs 0 to 11, so hour 0 is shown as 12: 00:05 gives "12:05 AM" and
                // 13:45 gives "01:45 PM".
                time = String.format(Locale.getDefault(),
                        "Today at %02d:%02d %s",
                        mTime.get(Calendar.HOUR) == 0 ? 12 : mTime.get(Calendar.HOUR),
                        mTime.get(Calendar.MINUTE),
                        mTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            }
            else if (mTime.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                    mTime.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
            {
                time = String.format(Locale.getDefault(),
                        "Yesterday at %02d:%02d %s",
                        mTime.get(Calendar.HOUR) == 0 ? 12 : mTime.get(Calendar.HOUR),
                        mTime.get(Calendar.MINUTE),
                        mTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            }
            else
            {
                time = String.format(Locale.getDefault(),
                        "%02d %s, %02d:%02d %s",
                        mTime.get(Calendar.DAY_OF_MONTH),
                        monthName,
                        mTime.get(Calendar.HOUR) == 0 ? 12 : mTime.get(Calendar.HOUR),
                        mTime.get(Calendar.MINUTE),
                        mTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            }
        }

        return time;
    }

    /**
     * Always asks for the first page of the user's own exchanges: at most 20 from offset 0.
     * String.valueOf turns a null name into the text "null".
     */
    public static void loadRequests(String userName, AsyncHttpResponseHandler callback)
    {
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("user_name", String.valueOf(userName));
        params.put("limit", "20");
        params.put("offset", "0");

        client.post("https://api.donorapp.example/json/blood/get_my_requests", params, callback);
    }

    /**
     * Sends only this exchange's id, so it must be set first; an unset id goes out as "0".
     */
    public void cancelRequest(JsonHttpResponseHandler callback)
    {
        RequestParams param = ServerConstants.getBaseRequestParams();

        param.put("exchange_id", String.valueOf(getId()));

        client.post("https://api.donorapp.example/json/blood/cancel_blood_request/", param, callback);
    }

    /**
     * Same request shape as cancelRequest on a different endpoint; local flags such as mReceived
     * are not changed here, so the caller updates them from the response.
     */
    public void receivedBlood(JsonHttpResponseHandler callback)
    {
        RequestParams param = ServerConstants.getBaseRequestParams();

        param.put("exchange_id", String.valueOf(getId()));

        client.post("https://api.donorapp.example/json/blood/make_request_received/", param, callback);
    }
}
