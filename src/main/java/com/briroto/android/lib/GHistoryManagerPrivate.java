package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GHashtable;

/**
 * Adds the life cycle, the sending of tickets and the server sync of the history.
 */
public interface GHistoryManagerPrivate extends GHistoryManager
{
    /**
     * Takes the instance the history runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    void setActive(boolean active);

    /**
     * Updates the tickets' states for the given time (ms since the epoch).
     */
    void updateState(long time);

    /**
     * Returns whether sending began; sendTicketPhase2 finishes it once the server has created the
     * ticket.
     */
    boolean sendTicket(GTicket ticket);

    /**
     * Completes sending a ticket once the server has created it.
     *
     * @param duration the duration the ticket had before the server reply
     * @param properties the properties the ticket had before the server reply
     */
    void sendTicketPhase2(GTicketPrivate ticket, int duration,
            GHashtable<Long, GHashtable<String, GDataRow>> properties);

    /**
     * Takes the private ticket type, while sendTicket takes the public one.
     */
    void removeTicket(GTicketPrivate ticket);

    /**
     * Called with the ticket and the invite made for it.
     */
    void inviteCreated(GTicketPrivate ticket, GInvitePrivate invite);

    /**
     * The time to test against is passed in rather than read from the clock.
     */
    boolean isActive(GTicket ticket, long now);

    /**
     * Takes no arguments; syncedWithServer receives the result.
     */
    void syncRefresh();

    /**
     * Takes the history a users/self/tickets call brought back (with the invites when asked).
     */
    void syncedWithServer(InternalStructs.SyncResult result, boolean invites);

    /**
     * A long time value; this interface does not fix its unit.
     */
    void setLastViewTime(long lastViewTime);

    /**
     * Tells whether the timeout from getCancellationTimeout applies.
     */
    boolean isCancellationTimerEnabled();

    /**
     * How long, in milliseconds, a ticket creation may be retried.
     */
    long getCancellationTimeout();
}
