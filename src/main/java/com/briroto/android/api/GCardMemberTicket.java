package com.briroto.android.api;

/**
 * Pairs a card member with a card ticket.
 */
public interface GCardMemberTicket
{
    /**
     * The card ticket itself carries only the member's id; this pairs it with the member object.
     */
    GCardMember getCardMember();

    GCardTicket getCardTicket();
}
