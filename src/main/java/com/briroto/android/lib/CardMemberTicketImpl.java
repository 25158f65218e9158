package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;

/**
 *  Pairs a card member with a card ticket.
 */
class CardMemberTicketImpl
    implements GCardMemberTicketPrivate
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Constructors
    ///////////////////////////////////////////////////////////////////////////

    /** Simple constructor. */
    public CardMemberTicketImpl()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardMemberTicket Interface
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Get member associated with the card ticket
     *
     * @return     Card member
     */
    @Override
    public GCardMember getCardMember()
    {
        // Either side of the pair may be null until its setter is called.
        return _cardMember;
    }


    /**
     * Get card ticket
     *
     * @return     Card ticket
     */
    @Override
    public GCardTicket getCardTicket()
    {
        return _cardTicket;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardMemberTicketPrivate Interface
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Set member associated with the card ticket
     *
     * @param member     Card member
     */
    @Override
    public void setCardMember(GCardMemberPrivate member)
    {
        _cardMember = member;
    }


    /**
     * Set card ticket
     *
     * @param ticket     Card ticket
     */
    @Override
    public void setCardTicket(GCardTicketPrivate ticket)
    {
        _cardTicket = ticket;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private GCardMemberPrivate _cardMember;
    private GCardTicketPrivate _cardTicket;
}
