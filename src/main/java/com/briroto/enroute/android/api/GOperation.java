package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * An operation is reached through a task or session and carries the ticket state that the setters
 * below change.
 */
public interface GOperation extends GCommon
{
    /**
     * Applies the given metadata array to the operation's ticket.
     *
     */
    public void applyTicketMetadata(GArray<GPrimitive> metadata);

    /**
     * Returns the operation's unique identifier.
     *
     */
    public long getId();

    /**
     * Returns the invite code associated with this operation.
     *
     */
    public String getInviteCode();

    /**
     * Returns the invite URL associated with this operation.
     *
     */
    public String getInviteUrl();

    /**
     * Returns the current phase of this operation
     *
     */
    public String getPhase();

    /**
     * Returns the start time for this operation.
     *
     */
    public long getStartTime();

    /**
     * Returns the operation's state (OPERATION_STATE_*).
     *
     */
    public int getState();

    /**
     * Returns the task ID associated with this operation.
     *
     */
    public long getTaskId();

    /**
     * Returns the ticket object.
     *
     */
    public GTicket getTicket();

    /**
     * Returns the ticket ID associated with this operation.
     *
     */
    public String getTicketId();

    /**
     * Returns the ticket's phase.
     *
     */
    public String getTicketPhase();

    /**
     * Reads the flag written by setTicketVisibile; note that the setter's name is spelled that
     * way.
     */
    public boolean isTicketVisible();

    /**
     * Takes a planned ETA; EnRouteConstants.MINIMUM_MANUAL_ETA (300000 ms, which is five minutes)
     * is the lower bound for manually entered values.
     */
    public void setTicketEta(long plannedeta);

    /**
     * Sets the ticket's phase using the given org config.
     *
     */
    public void setTicketPhase(String ticket_phase, GOrgConfig config);

    /**
     * Sets whether the ticket is visible.
     *
     */
    public void setTicketVisibile(boolean visible);
}
