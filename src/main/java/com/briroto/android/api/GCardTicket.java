package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A ticket shared with a card, or a request for locations sent to a card.
 */
public interface GCardTicket
{
    /**
     * 1 a shared ticket, 2 a request.
     */
    int getAspect();

    String getTicketId();

    GTicket getTicket();

    String getInviteCode();

    /**
     * The members it is meant for, or null when it is for all members.
     */
    GArray<GCardMemberDescriptor> getCardMembers();

    /**
     * The reference set with GCardTicketBuilder.setReference.
     */
    String getReference();

    /**
     * Null until the card ticket is bound to a card.
     */
    String getCardId();

    String getCardMemberId();

    long getCreatedTime();
}
