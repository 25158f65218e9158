package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The extra of a ticket data event: the properties that changed on the ticket.
 */
public interface GDataEvent
{
    /**
     * The changed properties, one row per property.
     */
    GArray<GDataRow> getProperties();

    /**
     * The ticket the properties belong to.
     */
    GTicket getTicket();
}
