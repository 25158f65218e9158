package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LibFactory;

/**
 * Reads the calls of the last lookback milliseconds from Android's call log, newest first, as
 * phone invites (the cached contact name and the number).
 */
class AndroidPhoneHistoryProvider implements GPhoneHistoryProvider
{
    public AndroidPhoneHistoryProvider(Context context)
    {
        _context = context;
    }

    @Override
    public void setLookback(long lookback)
    {
        _lookback = lookback;
    }

    /**
     * Without the call log permission the list is empty.
     */
    @Override
    public GArray<GInvite> getCallLog()
    {
        GVector<GInvite> invites = new GVector<GInvite>();
        // Checked first, so a missing permission gives an empty list rather than a
        // SecurityException.
        if (!AndroidContextHolder.hasPermission(_context, "android.permission.READ_CALL_LOG"))
        {
            return invites;
        }

        // The column order fixes the indexes read below: 0 is the cached name, 1 the number.
        String[] projection = { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER };
        // Example: with the default lookback of 86400000 ms, only calls from the last 24 hours are
        // read.
        String[] since = { Long.toString(System.currentTimeMillis() - _lookback) };
        Cursor cursor = null;
        try
        {
            cursor = _context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls.DATE + " >= ?", since, CallLog.Calls.DATE + " DESC");
            if (null != cursor)
            {
                while (cursor.moveToNext())
                {
                    // Calls with a hidden or unknown number have nothing to invite.
                    String number = cursor.getString(1);
                    if (!Helpers.isEmpty(number))
                    {
                        invites.addElement(LibFactory.createInvite(3, cursor.getString(0), number));
                    }
                }
            }
        }
        catch (Throwable tr)
        {
            // A failed query or read is logged; the invites gathered before it are still returned.
            Debug.ex(tr, false);
        }
        finally
        {
            if (null != cursor)
            {
                // Closed in every case, including after a failure.
                cursor.close();
            }
        }
        return invites;
    }

    private Context _context;

    /**
     * How far back to read, in milliseconds; one day unless set.
     */
    private long _lookback = 86400000L;
}
