package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A member of a card. Listener 24 reports changes to its shared ticket and request.
 */
public interface GCardMember extends GCardMemberDescriptor, GEventSink, GEventListener, GCommon
{
    /**
     * True when this member stands for the current user.
     */
    boolean isSelf();

    GCardMemberDescriptor getInviter();

    String getInviteId();

    /**
     * The ticket this member shares with the card (aspect 1), or null.
     */
    GCardTicket getTicket();

    /**
     * This member's open request for locations (aspect 2), or null.
     */
    GCardTicket getRequest();

    /**
     * The member's state on the server, including when it last acknowledged the card's activity (0
     * if never).
     */
    GCardMemberState getState();

    long getCreatedTime();

    long getLastModifiedTime();
}
