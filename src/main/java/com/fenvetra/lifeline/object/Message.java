/*
 * Carries one chat message tied to an exchange, with its sender and receiver, and offers the two
 * server calls that send a message and fetch an exchange's messages. The timestamp arrives as
 * server text through setTimeString, which fills the Calendar that getReadableTime formats;
 * setTime sets only the Calendar. A static AsyncHttpClient is shared by every instance and posts
 * asynchronously, handing results to the caller's handler.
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

public class Message
{
    /**
     * Values for mType; setType stores any int without checking it against these.
     */
    public static final int TYPE_RECEIVED = 1;
    public static final int TYPE_SENT = 2;
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private long mId;
    private int mType;
    private long mExchangeId;
    private String mMessage;
    private Calendar mTime;
    private String mTimeString;
    private String mSenderUserName;
    private String mSenderFullName;
    private String mReceiverUserName;
    /**
     * Public as well as behind accessors, so code can change it either way and both see the same
     * value.
     */
    public String mReceiverFullName;

    private static AsyncHttpClient client = new AsyncHttpClient();

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public String getSenderFullName()
    {
        return mSenderFullName;
    }

    public void setSenderFullName(String senderFullName)
    {
        mSenderFullName = senderFullName;
    }

    public String getSenderUserName()
    {
        return mSenderUserName;
    }

    public void setSenderUserName(String senderUserName)
    {
        mSenderUserName = senderUserName;
    }

    public String getReceiverFullName()
    {
        return mReceiverFullName;
    }

    public void setReceiverFullName(String receiverFullName)
    {
        mReceiverFullName = receiverFullName;
    }

    public String getReceiverUserName()
    {
        return mReceiverUserName;
    }

    public void setReceiverUserName(String receiverUserName)
    {
        mReceiverUserName = receiverUserName;
    }

    public String getTimeString()
    {
        return mTimeString;
    }

    public void setTimeString(String time)
    {
        // Text is kept as given; only a successful parse replaces mTime, so null, empty or bad
        // text keeps the earlier Calendar.
        mTimeString = time;

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        Calendar result = Calendar.getInstance();
        if (time != null && time.length() > 0)
        {
            try
            {
                // Parsing uses the default time zone and SimpleDateFormat's default lenient mode,
                // so out-of-range fields roll over rather than fail.
                result.setTime(sdf.parse(time));
                mTime = result;
            }
            catch (ParseException ignored)
            {
            }
        }
    }

    public Calendar getTime()
    {
        return mTime;
    }

    public void setTime(Calendar time)
    {
        // Keeps the caller's Calendar itself, not a copy, so changes made to it later show up
        // here.
        mTime = time;
    }

    public long getExchangeId()
    {
        return mExchangeId;
    }

    public void setExchangeId(long exchangeId)
    {
        mExchangeId = exchangeId;
    }

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        mId = id;
    }

    /**
     * Returns the int type widened to long.
     */
    public long getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    /**
     * Always gives the full date form with no "Today" or "Yesterday". For example, 15:07 on the
     * 5th of March gives "05 March, 03:07 PM", and 12:30 gives "12:30 PM".
     */
    public String getReadableTime()
    {
        String time = "";

        if (mTime != null)
        {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
            String monthName = monthFormat.format(mTime.getTime());

            // Calendar.HOUR gives 0 to 11, so hour 0 is written as 12; the month name is always
            // English because of Locale.US above.
            time = String.format(Locale.getDefault(),
                    "%02d %s, %02d:%02d %s",
                    mTime.get(Calendar.DAY_OF_MONTH),
                    monthName,
                    mTime.get(Calendar.HOUR) == 0 ? 12 : mTime.get(Calendar.HOUR),
                    mTime.get(Calendar.MINUTE),
                    mTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        }

        return time;
    }

    public void sendMessage(JsonHttpResponseHandler callback)
    {
        // Receiver, sender, exchange id and text are read from this message's fields at call time,
        // with the id sent as decimal text.
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("receiver_user_name", getReceiverUserName());
        params.put("sender_user_name", getSenderUserName());
        params.put("exchange_id", String.valueOf(getExchangeId()));
        params.put("message", getMessage());

        client.post("https://api.donorapp.example/json/message/send_message/", params, callback);
    }

    /**
     * Reads an exchange's messages, oldest first, for the given user.
     */
    public static void getMessages(long exchangeId, String userName, JsonHttpResponseHandler callback)
    {
        // Unlike sendMessage this is static: it needs only the exchange id and user name, not a
        // Message object.
        RequestParams params = ServerConstants.getBaseRequestParams();

        params.put("exchange_id", String.valueOf(exchangeId));
        params.put("user_name", userName);

        client.post("https://api.donorapp.example/json/message/get_messages", params, callback);
    }
}
