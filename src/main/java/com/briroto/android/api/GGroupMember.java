package com.briroto.android.api;

/**
 * A member of a group: the user and the ticket the member shares, if any.
 */
public interface GGroupMember
{
    GUser getUser();

    /**
     * The shared ticket, when the member shares one.
     */
    GTicket getTicket();
}
