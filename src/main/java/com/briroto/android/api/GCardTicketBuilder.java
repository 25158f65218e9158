package com.briroto.android.api;

/**
 * Builds a card ticket for GCard.startSharing or GCard.startRequesting.
 */
public interface GCardTicketBuilder
{
    void setTicket(GTicket ticket);

    /**
     * Limits the card ticket to the given members; without any it is for all members.
     */
    void addCardMember(GCardMember member);

    void setReference(String reference);

    /**
     * The result's card id stays null until it is bound to a card.
     */
    GCardTicket getCardTicket();
}
