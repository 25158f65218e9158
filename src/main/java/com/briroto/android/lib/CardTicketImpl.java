/*
 * Holds a card ticket's data. The aspect is fixed at construction, and every other field is set
 * one by one by builders, parsers and card actions with no validation. Strings, the ticket and the
 * member list stay null until set, and the created time starts at 0.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

class CardTicketImpl implements GCardTicketPrivate
{
    public CardTicketImpl(int aspect)
    {
        _aspect = aspect;
        _createdTime = 0;
    }

    @Override
    public int getAspect()
    {
        return _aspect;
    }

    @Override
    public String getTicketId()
    {
        return _ticketId;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    /**
     * Returns null, not an empty array, until addCardMember is first called; afterwards it is the
     * live vector this object keeps adding to.
     */
    @Override
    public GArray<GCardMemberDescriptor> getCardMembers()
    {
        return _cardMembers;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    @Override
    public String getCardMemberId()
    {
        return _cardMemberId;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;
    }

    @Override
    public void setCardMemberId(String cardMemberId)
    {
        _cardMemberId = cardMemberId;
    }

    @Override
    public void setTicket(GTicketPrivate ticket)
    {
        _ticket = ticket;
    }

    @Override
    public void setTicketId(String ticketId)
    {
        _ticketId = ticketId;
    }

    @Override
    public void setInviteCode(String code)
    {
        _inviteCode = code;
    }

    @Override
    public void addCardMember(GCardMemberDescriptor descriptor)
    {
        // The vector is created on first add; descriptors keep call order and duplicates are kept.
        if (null == _cardMembers)
        {
            _cardMembers = new GVector<GCardMemberDescriptor>();
        }
        _cardMembers.addElement(descriptor);
    }

    @Override
    public void setReference(String reference)
    {
        _reference = reference;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        _createdTime = createdTime;
    }

    private int _aspect;
    private String _ticketId;
    private String _cardId;
    private String _cardMemberId;
    private String _inviteCode;
    private String _reference;
    private GVector<GCardMemberDescriptor> _cardMembers;
    private GTicketPrivate _ticket;
    /**
     * Stays 0 unless set. CardJoinRequest.canAcceptTicket rejects a ticket left at 0 whenever the
     * self member's own ticket has an expire time of 0 or more.
     */
    private long _createdTime;
}
