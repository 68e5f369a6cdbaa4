/*
 * Summarises one message thread: the exchange it belongs to, the other user, blood type, a message
 * text and time, and read state, plus a static call that pages threads from the server. The
 * numeric id is built from the exchange id and user id rather than stored. Time comes in as server
 * text via setTimeString, which fills the Calendar that getReadableTime shows as a short month and
 * day. One static AsyncHttpClient serves all instances and posts asynchronously.
 */
package com.fenvetra.lifeline.object;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvetra.lifeline.helper.ServerConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Thread
{
    /**
     * Values for mType; setType stores any int without checking it against these.
     */
    public static final int TYPE_RECEIVED = 1;
    public static final int TYPE_SENT = 2;
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private long mExchangeId;
    private long mUserId;
    private String mUserName;
    private String mFullName;
    private BloodType mBloodType;
    private int mType;
    private String mMessage;
    private Calendar mTime;
    private String mTimeString;
    private boolean mRead;
    private long mSenderId;
    private long mReceiverId;
    private String mSenderUserName;
    private String mSenderFullName;
    private String mReceiverUserName;
    private String mReceiverFullName;

    private static AsyncHttpClient client = new AsyncHttpClient();

    public long getId()
    {
        // Concatenates the decimal digits of the two ids and parses the result: exchange 12 and
        // user 345 give 12345. A result beyond the long range, or a negative user id producing
        // text like "12-3", makes parseLong throw NumberFormatException.
        return Long.parseLong(String.valueOf(mExchangeId) +
                String.valueOf(mUserId));
    }

    public long getExchangeId()
    {
        return mExchangeId;
    }

    public void setExchangeId(long exchangeId)
    {
        mExchangeId = exchangeId;
    }

    public long getUserId()
    {
        return mUserId;
    }

    public void setUserId(long userId)
    {
        mUserId = userId;
    }

    public Calendar getTime()
    {
        return mTime;
    }

    public void setTime(Calendar time)
    {
        // Stores the caller's Calendar without copying it.
        mTime = time;
    }

    /**
     * Filled only by setTimeString; setTime does not update it, so the two can disagree.
     */
    public String getTimeString()
    {
        return mTimeString;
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

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public boolean isRead()
    {
        return mRead;
    }

    public void setRead(boolean read)
    {
        mRead = read;
    }

    public long getSenderId()
    {
        return mSenderId;
    }

    public void setSenderId(long senderId)
    {
        mSenderId = senderId;
    }

    public long getReceiverId()
    {
        return mReceiverId;
    }

    public void setReceiverId(long receiverId)
    {
        mReceiverId = receiverId;
    }

    public String getSenderUserName()
    {
        return mSenderUserName;
    }

    public void setSenderUserName(String senderUserName)
    {
        mSenderUserName = senderUserName;
    }

    public String getReceiverUserName()
    {
        return mReceiverUserName;
    }

    public void setReceiverUserName(String receiverUserName)
    {
        mReceiverUserName = receiverUserName;
    }

    public String getSenderFullName()
    {
        return mSenderFullName;
    }

    public void setSenderFullName(String senderFullName)
    {
        mSenderFullName = senderFullName;
    }

    public String getReceiverFullName()
    {
        return mReceiverFullName;
    }

    public void setReceiverFullName(String receiverFullName)
    {
        mReceiverFullName = receiverFullName;
    }

    public void setTimeString(String time)
    {
        // Keeps the text as given even if it fails to parse; only a good parse replaces mTime, so
        // null, empty or bad text leaves the earlier value.
        mTimeString = time;

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        Calendar result = Calendar.getInstance();
        if (time != null && time.length() > 0)
        {
            try
            {
                // Parsed in the device's default time zone.
                result.setTime(sdf.parse(time));
                mTime = result;
            }
            catch (ParseException ignored)
            {
            }
        }
    }

    /**
     * Returns the short US month name and the two-digit day, so day 5 shows as the month
     * abbreviation then "05"; there is no year or time of day, and the result is an empty string
     * when mTime is null.
     */
    public String getReadableTime()
    {
        String time = "";

        if (mTime != null)
        {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
            String monthName = monthFormat.format(mTime.getTime());

            time = String.format(Locale.getDefault(),
                    "%s %02d",
                    monthName,
                    mTime.get(Calendar.DAY_OF_MONTH));
        }

        return time;
    }

    public BloodType getBloodType()
    {
        return mBloodType;
    }

    public void setBloodType(BloodType bloodType)
    {
        mBloodType = bloodType;
    }

    /**
     * Asks for one page of the user's threads, starting at offset and holding at most limit
     * entries.
     */
    public static void getMessages(int type, int offset, int limit, String userName,
                                   JsonHttpResponseHandler callback)
    {
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("user_name", userName);
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));

        // Only type 2 selects "inbox"; every other value, including 1, selects "outbox".
        switch (type)
        {
            case 2:
                params.put("type", "inbox");
                break;

            default:
                params.put("type", "outbox");
                break;
        }

        client.post("https://api.donorapp.example/json/message/get_threads", params, callback);
    }
}
