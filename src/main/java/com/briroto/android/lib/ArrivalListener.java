package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Hears that a monitored ticket has reached its destination.
 */
interface ArrivalListener
{
    /**
     * Called for a ticket given to startMonitoring once it has arrived.
     */
    void ticketArrived(GTicket ticket);
}
