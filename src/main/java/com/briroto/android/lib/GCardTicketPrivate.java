/*
 * Write-side of a card ticket, tying a card and card member to a ticket set either as an object or
 * only by its id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicket;

/**
 * Adds the setters of a card ticket.
 */
public interface GCardTicketPrivate extends GCardTicket
{
    void setCardId(String cardId);

    void setCardMemberId(String cardMemberId);

    void setTicket(GTicketPrivate ticket);

    void setTicketId(String ticketId);

    void setInviteCode(String code);

    /**
     * Adds one member descriptor per call.
     */
    void addCardMember(GCardMemberDescriptor descriptor);

    void setReference(String reference);

    void setCreatedTime(long createdTime);
}
