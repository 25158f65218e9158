/*
 * Shares the self member's ticket with a card, stops that sharing, and resolves tickets shared by
 * members. start records the card ticket on the member, and shareTicket adds a new invite and the
 * card id to the ticket and sends it. When ShareTicketListener sees it delivered, onTicketShared
 * copies the ticket id and invite code and posts a CardTicketCreateRequest; ShareSendHandler then
 * completes or fails the invite's send. stop posts a delete and expires the local ticket on
 * success or any non-"invalid_access" error. resolveTicket looks a ticket up locally and decodes
 * the invite when nothing matches.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardTicketShare extends CardAction
{
    /**
     * Precondition: the card must have a self member, because start and the failure paths call
     * methods on member.
     */
    public CardTicketShare(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        _briroto = briroto;
        this.card = card;
        member = (GCardMemberPrivate)card.getSelfMember();
        this.cardTicket = cardTicket;
    }

    private void clearMemberTicket()
    {
        member.setTicket(null);
    }

    public void start()
    {
        // Pick up the current ticket.
        ticket = cardTicket.getTicket();

        // Set relevant fields.
        cardTicket.setCardId(card.getId());
        member.setTicket(cardTicket);

        // Send off request.
        shareTicket();
    }

    private void shareTicket()
    {
        // Create a new invite for this ticket.
        invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
        // The new invite, created with 6, carries the card ticket's reference.
        invite.setReference(cardTicket.getReference());
        ticket.addInvite(invite);

        // Send the ticket to the server. Once it is
        // delivered, the invite is sent over to the
        // server to be associated with the card.
        GPrimitive cardId = CoreFactory.createPrimitive(card.getId());
        // Stores the card id in the ticket's data under the key card_id, passing 0 as the first
        // argument.
        ticket.appendData(0, Helpers.staticString("card_id"), cardId);
        // Attached before sendTicket, so events raised during the send reach the listener.
        ticket.addListener(new ShareTicketListener(Helpers.<CardTicketShare>wrapThis(this)));
        // A false return fails the share at once: the invite's send is marked failed and the
        // member's ticket is cleared.
        if (!_briroto.sendTicket(ticket))
        {
            failShare();
        }
    }

    private void onTicketShared()
    {
        // Copy the ticket id and invite code.
        cardTicket.setTicketId(ticket.getId());
        cardTicket.setInviteCode(invite.getCode());

        // Post the ticket for the card to the server.
        _briroto.getServerPost().invokeEndpoint(new CardTicketCreateRequest(new ShareSendHandler(Helpers.<CardTicketShare>wrapThis(this)), card, cardTicket), true, true);
    }

    /**
     * Reached both from a false sendTicket result and from failure bits seen by
     * ShareTicketListener.
     */
    private void failShare()
    {
        invite.completeClientSideSend(false);
        clearMemberTicket();
    }

    private void onSendSuccess(GPrimitive json)
    {
        // The server reply is read into the card ticket before the invite is marked as sent.
        CardParser.readTicket(cardTicket, json);

        invite.completeClientSideSend(true);
    }

    private void onSendError()
    {
        invite.completeClientSideSend(false);
        clearMemberTicket();
    }

    public void stop()
    {
        // Re-read here because an object built with the second constructor never set this field;
        // expireTicket needs it.
        ticket = cardTicket.getTicket();
        _briroto.getServerPost().invokeEndpoint(new CardTicketDeleteRequest(new ExpireTicketHandler(Helpers.<CardTicketShare>wrapThis(this)), card), true, true);
    }

    private void expireTicket()
    {
        // If the card ticket held no ticket, only the server delete takes place.
        if (ticket != null)
        {
            ticket.expire();
        }
    }

    /**
     * Errors other than "invalid_access" still expire the local ticket, the same as a successful
     * delete.
     */
    private void onExpireError()
    {
        expireTicket();
    }

    /**
     * This form leaves card unset; the resolveTicket path uses only member, cardTicket and
     * _briroto.
     */
    public CardTicketShare(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicketPrivate cardTicket)
    {
        _briroto = briroto;
        this.member = member;
        this.cardTicket = cardTicket;
    }

    /**
     * For the self member the history manager is searched by stored ticket id. For any other
     * member the user manager is searched by invite code, and the invite is decoded if that search
     * fails.
     */
    public void resolveTicket()
    {
        if (member.isSelf())
        {
            findTicketById();
        }
        else
        {
            findTicketByInvite();
        }
    }

    private void findTicketById()
    {
        GTicketPrivate ticket = (GTicketPrivate)_briroto.getHistoryManager().findTicketByTicketId(cardTicket.getTicketId());
        // When no ticket has this id nothing happens and no further lookup is started.
        if (null != ticket)
        {
            onTicketResolved(ticket);
        }
    }

    private void findTicketByInvite()
    {
        String inviteCode = cardTicket.getInviteCode();
        GTicketPrivate ticket = (GTicketPrivate)_briroto.getUserManager().findTicketByInviteCode(inviteCode);
        if (null != ticket)
        {
            onTicketResolved(ticket);
        }
        else
        {
            // A null sink means no lookup starts. Otherwise one listener goes on both the sink and
            // briroto, as in the join flow.
            GEventSink sink = _briroto.decodeInvite(inviteCode, 1);
            if (sink != null)
            {
                InviteAcceptListener listener = new InviteAcceptListener(Helpers.<CardTicketShare>wrapThis(this), inviteCode);
                sink.addListener(listener);
                _briroto.addListener(listener);
            }
        }
    }

    private void onTicketResolved(GTicketPrivate ticket)
    {
        // Store the ticket on the card ticket and
        // then fire a member updated event so
        // everyone knows it's here.
        cardTicket.setTicket(ticket);
        // Fires source 24 with 4 on the member, with the member as payload, so its listeners see
        // the resolved ticket.
        member.eventsOccurred(_briroto, 24, 4, member);
    }

    private static class ShareTicketListener implements GEventListener
    {
        private CardTicketShare owner;
        public ShareTicketListener(CardTicketShare owner)
        {
            this.owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int source, int one, Object two)
        {
            if (4 == source)
            {
                // Failure bits 0x110000 are tested before the delivered bit 0x1000. For example
                // one = 0x101000 goes to failShare, not onTicketShared. The listener detaches
                // after either outcome.
                if ((0x110000 & one) != 0)
                {
                    owner.failShare();
                    owner.ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
                else if ((one & 0x1000) != 0)
                {
                    owner.onTicketShared();
                    owner.ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }
    }

    private static class ShareSendHandler extends CardCallback<CardTicketShare>
    {
        public ShareSendHandler(CardTicketShare owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive json)
        {
            owner.onSendSuccess(json);
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
            else
            {
                owner.onSendError();
            }
        }
    }

    private static class ExpireTicketHandler extends CardCallback<CardTicketShare>
    {
        public ExpireTicketHandler(CardTicketShare owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive json)
        {
            owner.expireTicket();
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
            else
            {
                owner.onExpireError();
            }
        }
    }

    private static class InviteAcceptListener implements GEventListener
    {
        private CardTicketShare owner;
        private String inviteCode;

        public InviteAcceptListener(CardTicketShare owner, String inviteCode)
        {
            this.owner = owner;
            this.inviteCode = inviteCode;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int source, int one, Object two)
        {
            if (1 == source)
            {
                // Only source 1 with bit 0x400000 is examined. Only the ticket whose code equals
                // the stored invite code is taken; other tickets leave the listener attached.
                if ((one & 0x400000) != 0)
                {
                    // Make sure it's actually the invite we care about.
                    GUserTicket userTicket = (GUserTicket)two;
                    if (Helpers.safeEquals(userTicket.getTicket().getCode(), inviteCode))
                    {
                        // Clear the standalone flag and give the ticket
                        // the card ticket's reference.
                        GTicketPrivate tp = (GTicketPrivate)userTicket.getTicket();
                        // Done before viewTicket, so the ticket is already non-standalone and
                        // carries the card ticket's reference when viewing starts.
                        tp.setStandalone(false);
                        tp.setReference(owner.cardTicket.getReference());

                        // Start viewing this ticket.
                        briroto.viewTicket(userTicket);

                        // Store the ticket and remove this listener.
                        owner.onTicketResolved((GTicketPrivate) userTicket.getTicket());
                        briroto.removeListener(Helpers.<GEventListener>wrapThis(this));

                        // Request a server post.
                        ((GBrirotoPrivate)briroto).getServerPost().doPost(5000);

                    }
                }
            }
            else if (2 == source)
            {
                // Source 2 with bit 2 abandons the lookup and clears the member's ticket.
                if ((2 & one) != 0)
                {
                    owner.clearMemberTicket();
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }
    }

    private GInvite invite;
    /**
     * Set by start or stop, or left null by the second constructor until stop runs.
     */
    private GTicket ticket;
    private GCardMemberPrivate member;
    private GCardTicketPrivate cardTicket;
}
