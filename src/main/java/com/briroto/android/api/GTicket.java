package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A location-sharing ticket: its duration, message, destination, invites and state. Ticket events
 * reach the listeners added to it.
 */
public interface GTicket extends GEventSink
{
    String getId();

    String getCode();

    String getName();

    void setName(String name);

    String getReference();

    /**
     * The state of the ticket, one bit (callers test it against masks such as 0x12 and 0x50).
     */
    int getState();

    /**
     * Since getState holds one bit, a mask such as 0x50 matches a ticket in state 0x10 or in state
     * 0x40.
     */
    boolean isActive();

    boolean isCompleted();

    boolean isMine();

    /**
     * Sibling tickets count toward GHistoryManager.anyActive only when it is asked to include
     * them.
     */
    boolean isSibling();

    boolean isWatching();

    boolean isSomeoneWatching();

    /**
     * The string setVisibility takes, GC.TICKET_VISIBILITY_LOCATION_VISIBLE() or _HIDDEN().
     */
    String getVisibility();

    boolean isVisible();

    /**
     * @param visibility GC.TICKET_VISIBILITY_LOCATION_VISIBLE() or _HIDDEN()
     */
    void setVisibility(String visibility, GPrimitive options);

    GAppProfile getOwner();

    /**
     * Takes ownership of the ticket.
     */
    void own();

    GUser getUser();

    GArray<GInvite> getInvites();

    void addInvite(GInvite invite);

    /**
     * Set through modify, where -1 keeps it as it is.
     */
    int getDuration();

    /**
     * Times are in milliseconds since the epoch.
     */
    long getStartTime();

    /**
     * Milliseconds since the epoch, like getStartTime.
     */
    long getExpireTime();

    /**
     * Extends the ticket by the given number of milliseconds.
     */
    void extend(long duration);

    void expire();

    /**
     * Changes the duration, message or destination; -1 and null leave a value as it is.
     */
    void modify(int duration, String message, GPlace destination);

    /**
     * Message and destination are changed through modify, where null keeps the current value.
     */
    String getMessage();

    GPlace getDestination();

    GTrack getTrack();

    long getEta();

    void updateEta(long eta);

    /**
     * Route and trail share the GTrack type but are separate objects: getTrack is where the ticket
     * went.
     */
    GTrack getRoute();

    void updateRoute(GTrack route);

    GCommon getTravelMode();

    GTicket getRequestTicket();

    boolean getRequestNoReply();

    String getRequestScenario();

    /**
     * Ids to pass to getProperty and appendData.
     */
    GArray<Long> getPartnerIds();

    /**
     * The data property stored under the given partner id (0 for the platform) and name, or null.
     */
    GPrimitive getProperty(long partnerId, String name);

    /**
     * Stores under the same partner id and name that getProperty reads.
     */
    void appendData(long partnerId, String name, GPrimitive value);
}
