package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The tickets of this device, newest first, as synced with the server.
 */
public interface GHistoryManager
{
    GArray<GTicket> getTickets();

    GTicket findTicketByTicketId(String ticketId);

    /**
     * Whether any ticket is active; sibling tickets count only when asked.
     */
    boolean anyActive(boolean siblings);

    /**
     * Whether the history has been synced with the server.
     */
    boolean isSynced();

    boolean arePreSyncEventsEnabled();

    void refresh();

    /**
     * Sends the listener an added event for each ticket already held.
     */
    void simulateAddedEvents(GEventListener listener);

    /**
     * The listener's shouldMonitorTicket answer decides, ticket by ticket, whether
     * expire-on-arrival watches it.
     */
    void setXoAListener(GXoAListener listener);

    void triggerXoAUpdate();
}
