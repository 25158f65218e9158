package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

/**
 * Watches tickets for arrival at their destination, set up by one XoA profile.
 */
interface ArrivalProvider
{
    void start(GBriroto briroto);

    void stop();

    /**
     * Applies the provider's part of the XoA profile.
     */
    void onPrimitive(GPrimitive primitive);

    void setArrivalListener(ArrivalListener listener);

    /**
     * Adds the ticket to those watched; stopMonitoring takes one out, clearTickets takes all.
     */
    void startMonitoring(GTicket ticket);

    void stopMonitoring(GTicket ticket);

    void clearTickets();
}
