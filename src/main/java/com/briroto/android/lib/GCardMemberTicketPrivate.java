package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberTicket;

/**
 * Adds the setters of a card member and card ticket pair.
 */
interface GCardMemberTicketPrivate extends GCardMemberTicket
{
    /**
     * Both halves of the pair take the private types.
     */
    void setCardMember(GCardMemberPrivate member);

    void setCardTicket(GCardTicketPrivate ticket);
}
