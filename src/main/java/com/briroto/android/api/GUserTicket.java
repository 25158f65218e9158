package com.briroto.android.api;

/**
 * A ticket together with its user and the invite it came through.
 */
public interface GUserTicket
{
    GUser getUser();

    GTicket getTicket();

    GInvite getInvite();
}
