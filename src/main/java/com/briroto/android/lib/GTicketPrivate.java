package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;

/**
 * Adds the setters, server merge and internal state of a ticket.
 */
public interface GTicketPrivate extends GTicket
{
    /**
     * The instance the ticket belongs to.
     */
    GBrirotoPrivate getBriroto();

    /**
     * The history manager that holds the ticket, or null for a detached ticket.
     */
    GHistoryManagerPrivate getParent();

    /**
     * The user whose ticket this is (set by GUserPrivate.addTicket); getUser() returns it.
     */
    void setUser(GUser user);

    /**
     * Merges the ticket read from a server reply into this one (every caller passes true, true).
     */
    void merge(GTicketPrivate ticket, GBrirotoPrivate briroto, boolean flag1, boolean flag2);

    /**
     * The id, code and reference are each set separately.
     */
    void setId(String id);

    void setCode(String code);

    void setReference(String reference);

    /**
     * setState takes a plain int; updateState derives the state from a time.
     */
    void setState(int state);

    /**
     * Updates the state for the given time (ms since the epoch).
     */
    void updateState(long time);

    /**
     * setCompleted takes no argument, unlike setActive.
     */
    void setActive(boolean active);

    void setCompleted();

    void setMine(boolean mine);

    /**
     * Reports the flag that setStandalone sets.
     */
    boolean isStandalone();

    void setStandalone(boolean standalone);

    /**
     * Returns a boolean, unlike the other update methods here.
     */
    boolean updateWatchingState();

    void visibilityChanged();

    void setOwner(GAppProfile owner);

    String getSource();

    void setSource(String source);

    /**
     * The duration sent to the server when the ticket is created.
     */
    int getDurationRaw();

    /**
     * Sets the duration that getDurationRaw reads.
     */
    void setDuration(int duration);

    void setStartTime(long startTime);

    /**
     * Every caller passes true as the flag.
     */
    void setExpireTime(long expireTime, boolean flag);

    /**
     * A long time value; this interface does not fix its unit.
     */
    void setNext(long next);

    void setMessage(String message);

    void setDestination(GPlace destination);

    /**
     * Sets the time stamp and the ETA together; setEtaTs sets the stamp alone.
     */
    void setEta(long etaTs, long eta);

    void setEtaTs(long etaTs);

    /**
     * Also takes a state, a view and a track, unlike setEta.
     */
    void updateEta(int state, long etaTs, long eta, int view, GTrack track);

    void setRoute(GTrack route);

    /**
     * setTravelMode and updateTravelMode both take a GCommon.
     */
    void setTravelMode(GCommon travelMode);

    void updateTravelMode(GCommon travelMode);

    /**
     * The request settings: the linked ticket, the no-reply flag and the scenario.
     */
    void setRequestTicket(GTicket ticket);

    void setRequestNoReply(boolean noReply);

    void setRequestScenario(String scenario);

    /**
     * Adds to this ticket only; GHistoryManagerPrivate.inviteCreated is a separate call.
     */
    void addInviteCore(GInvitePrivate invite);

    void removeAllInvites();

    /**
     * Looks an invite up by its code, among the invites added to this ticket.
     */
    GInvite findInviteByCode(String code);

    /**
     * The properties map a long key to rows keyed by name.
     */
    GHashtable<Long, GHashtable<String, GDataRow>> getProperties();

    void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties);

    /**
     * Sets a single row, not the whole map.
     */
    void setPropertyData(GDataRow data);

    /**
     * The region watched for arrival at the destination, or null.
     */
    GRegion getXoaRegion();

    void setXoaRegion(GRegion region);
}
