package com.briroto.android.hal;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;

/**
 * Reads the phone's call log.
 */
public interface GPhoneHistoryProvider
{
    /**
     * How far back to read, in milliseconds.
     */
    void setLookback(long lookback);

    /**
     * Calls within the lookback set by setLookback, as invites.
     */
    GArray<GInvite> getCallLog();
}
