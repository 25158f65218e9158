/*
 * Assembles a card ticket for callers of the public builder interface by filling a CardTicketImpl
 * of the given aspect through its setters. getCardTicket returns that same object, so later
 * builder calls keep changing what was handed out.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GTicket;

class CardTicketBuilderImpl implements GCardTicketBuilder
{
    public CardTicketBuilderImpl(int aspect)
    {
        _cardTicket = new CardTicketImpl(aspect);
    }

    @Override
    public void setTicket(GTicket ticket)
    {
        // The ticket must be a GTicketPrivate, or the cast throws ClassCastException.
        _cardTicket.setTicket((GTicketPrivate)ticket);
    }

    @Override
    public void addCardMember(GCardMember member)
    {
        // A null member is ignored. Otherwise only the member's id and card id are copied into a
        // new descriptor, not the member itself.
        if (null != member)
        {
            GCardMemberDescriptorPrivate descriptor = LibFactory.createCardMemberDescriptor();
            descriptor.setId(member.getId());
            descriptor.setCardId(member.getCardId());
            _cardTicket.addCardMember(descriptor);
        }
    }

    @Override
    public void setReference(String reference)
    {
        _cardTicket.setReference(reference);
    }

    @Override
    public GCardTicket getCardTicket()
    {
        return _cardTicket;
    }

    private GCardTicketPrivate _cardTicket;
}
