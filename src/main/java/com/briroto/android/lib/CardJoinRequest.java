/*
 * Drives the self member's request to join a card, and rebuilds such requests for members loaded
 * later. start stores the card ticket as the member's pending request. sendTicketRequest then adds
 * a local invite to the ticket, wraps the ticket in a request invite and a request ticket, and
 * asks briroto for that ticket. When TicketReadyListener sees it ready, sendInvite copies the
 * invite code and posts the request to the server, and SendRequestHandler completes or fails the
 * invite's client-side send. Failures clear the member's request, and stop deletes the request on
 * the server before clearing it locally.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardJoinRequest extends CardAction
{
    /**
     * Precondition: the card must already have a self member, because start and the failure paths
     * call methods on member.
     */
    public CardJoinRequest(GBrirotoPrivate briroto, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        _briroto = briroto;
        this.card = card;
        member = (GCardMemberPrivate)card.getSelfMember();
        this.cardTicket = cardTicket;
    }

    private void clearMemberRequest()
    {
        member.setRequest(null);
    }

    public void start()
    {
        // The card id is stamped on the card ticket before it becomes the member's request.
        cardTicket.setCardId(card.getId());
        member.setRequest(cardTicket);
        sendTicketRequest();
    }

    private void sendTicketRequest()
    {
        GTicket ticket = cardTicket.getTicket();

        // Fix up our ticket before sending it off.
        GInvite localInvite = BrirotoFactory.createInvite(1, null, _briroto.getUserManagerPrivate().getSelf().getId());
        ticket.addInvite(localInvite);

        // Queue up an invite creation request for this ticket.
        invite = BrirotoFactory.createInvite(6, null, null);
        invite.setRequestTicket(ticket);

        // Queue up a ticket creation request for this invite.
        requestTicket = BrirotoFactory.createTicket(0, null, null);
        // The listener is attached before requestTicket is submitted, so even an event raised
        // during that call reaches it.
        requestTicket.addListener(new TicketReadyListener(Helpers.wrapThis(this)));
        requestTicket.addInvite(invite);
        _briroto.requestTicket(requestTicket);
    }

    private void sendInvite()
    {
        // Copy the invite code.
        cardTicket.setInviteCode(invite.getCode());

        // Post the request for the card to the server.
        _briroto.getServerPost().invokeEndpoint(new CardRequestCreateRequest(new SendRequestHandler(Helpers.<CardJoinRequest>wrapThis(this)), card, cardTicket), true, true);
    }

    /**
     * Runs when the request ticket signals bit 0x80000: the invite's send is marked failed and the
     * pending request is removed from the member.
     */
    private void failInviteSend()
    {
        invite.completeClientSideSend(false);
        clearMemberRequest();
    }

    private void onSendSuccess(GPrimitive json)
    {
        // The server reply is read back into the card ticket before the invite is marked as sent.
        CardParser.readTicket(cardTicket, json);
        invite.completeClientSideSend(true);
    }

    private void onSendFailure()
    {
        invite.completeClientSideSend(false);
        clearMemberRequest();
    }

    /**
     * Asks the server to delete this card's request. The local request is only cleared when the
     * reply arrives: on success, or on any error other than "invalid_access".
     */
    public void stop()
    {
        _briroto.getServerPost().invokeEndpoint(new CardRequestDeleteRequest(new ClearRequestHandler(Helpers.<CardJoinRequest>wrapThis(this)), card), true, true);
    }

    private void onClearError()
    {
        clearMemberRequest();
    }

    /**
     * This form leaves card unset; resumeInviteLookup and the listener it registers use only
     * member and cardTicket.
     */
    public CardJoinRequest(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicketPrivate cardTicket)
    {
        _briroto = briroto;
        this.member = member;
        this.cardTicket = cardTicket;
    }

    public void resumeInviteLookup()
    {
        String inviteCode = cardTicket.getInviteCode();
        // If decodeInvite returns null, no lookup starts and nothing changes.
        GEventSink sink = _briroto.decodeInvite(inviteCode, 1);
        if (sink != null)
        {
            // One listener goes on both the returned sink and briroto. It removes itself from
            // briroto once the matching ticket arrives or a source 2 event with bit 2 occurs.
            InviteCodeListener listener = new InviteCodeListener(Helpers.<CardJoinRequest>wrapThis(this), inviteCode);
            sink.addListener(listener);
            _briroto.addListener(listener);
        }
    }

    private void onTicketReceived(GTicketPrivate ticket)
    {
        // Store the ticket on the card ticket and
        // then fire a member updated event so
        // everyone knows it's here.
        cardTicket.setTicket(ticket);
        // Fires source 24 with 64 on the member itself, with the member as payload, so the
        // member's listeners see the new ticket.
        member.eventsOccurred(_briroto, 24, 64, member);
    }

    public void requestInvite()
    {
        _briroto.getServerPost().invokeEndpoint(new CardInviteRequest(new JoinRequestHandler(Helpers.<CardJoinRequest>wrapThis(this)), card, cardTicket), true, true);
    }

    /**
     * Returns true only when three things hold. The card has a self member. The ticket's invite
     * code is not named in a member_declined_request event from that member. The ticket was
     * created strictly after the self member's own ticket expires, when that ticket exists.
     * Example: if the own ticket expires at 1000, an incoming ticket created at 1000 is rejected
     * and one created at 1001 is accepted.
     */
    public static boolean canAcceptTicket(GCard card, GCardTicket ticket)
    {
        // If there is no self member, fail.
        GCardMember self = card.getSelfMember();
        if (null == self)
        {
            return false;
        }

        // If the ticket came as a result of a member decline event, fail.
        if (isTicketDeclined(card, self, ticket))
        {
            return false;
        }

        // If the ticket was created before our own ticket expires, fail.
        GCardTicket myCardTicket = self.getTicket();
        if (myCardTicket != null)
        {
            GTicket myTicket = myCardTicket.getTicket();
            if ((myTicket != null) && (ticket.getCreatedTime() <= myTicket.getExpireTime()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Scans every card activity event for member_declined_request by this member whose parsed data
     * carries the same invite code. An empty member id or invite code returns false without
     * scanning.
     */
    private static boolean isTicketDeclined(GCard card, GCardMember member, GCardTicket ticket) {
        String myId = member.getId();
        if (Helpers.isEmpty(myId)) {
            return false;
        }

        String inviteCode = ticket.getInviteCode();
        if (Helpers.isEmpty(inviteCode)) {
            return false;
        }

        GArray<GCardEvent> events = card.getActivity().getEvents();
        int count = events.length();
        for (int i = 0; i < count; i++) {
            GCardEvent event = events.at(i);
            if (Helpers.safeEquals(event.getType(), Helpers.staticString("member_declined_request")) && Helpers.safeEquals(event.getCardMemberId(), myId)) {
                // Events whose data parses to null are skipped rather than matched.
                GCardTicketPrivate ct = CardParser.parseRequestTicket(event.getData());
                if (ct != null && Helpers.safeEquals(ct.getInviteCode(), inviteCode)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A successful invite request needs no local work. Only "invalid_access" is acted on, by
     * cancelling the card; other errors are dropped.
     */
    private static class JoinRequestHandler extends CardCallback<CardJoinRequest>
    {
        public JoinRequestHandler(CardJoinRequest owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive json)
        {
            // NOP
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
        }
    }

    private static class ClearRequestHandler extends CardCallback<CardJoinRequest>
    {
        public ClearRequestHandler(CardJoinRequest owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive json)
        {
            // Remove the request from the member so everyone will know it's gone.
            owner.clearMemberRequest();
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            // Any error other than "invalid_access" still clears the local request, the same as
            // the success path.
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
            else
            {
                owner.onClearError();
            }
        }
    }

    private static class SendRequestHandler extends CardCallback<CardJoinRequest>
    {
        public SendRequestHandler(CardJoinRequest owner)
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
            // "invalid_access" cancels the card only. Other errors fail the invite send and clear
            // the member's request.
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
            else
            {
                owner.onSendFailure();
            }
        }
    }

    private static class TicketReadyListener implements GEventListener
    {
        private CardJoinRequest owner;
        public TicketReadyListener(CardJoinRequest owner)
        {
            this.owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int source, int one, Object two)
        {
            // Only source 4 matters. Bit 0x20000 is tested before 0x80000, so an event carrying
            // both counts as ready. The listener removes itself after handling either one, so
            // later ticket events are ignored.
            if (4 == source)
            {
                if ((0x20000 & one) != 0)
                {
                    owner.sendInvite();
                    owner.requestTicket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
                else if ((0x80000 & one) != 0)
                {
                    owner.failInviteSend();
                    owner.requestTicket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }
    }

    private static class InviteCodeListener implements GEventListener
    {
        private CardJoinRequest owner;
        private String inviteCode;

        public InviteCodeListener(CardJoinRequest owner, String inviteCode)
        {
            this.owner = owner;
            this.inviteCode = inviteCode;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int source, int one, Object two)
        {
            if (1 == source)
            {
                // The payload is cast to GUserTicket. Only a ticket whose code equals the stored
                // invite code is taken; any other leaves the listener in place.
                if ((0x800000 & one) != 0)
                {
                    // Make sure it's actually the ticket we care about.
                    GUserTicket userTicket = (GUserTicket)two;
                    if (Helpers.safeEquals(userTicket.getTicket().getCode(), inviteCode))
                    {
                        owner.onTicketReceived((GTicketPrivate) userTicket.getTicket());
                        briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                    }
                }
            }
            else if (2 == source)
            {
                // Source 2 with bit 2 abandons the lookup and clears the member's pending request.
                if ((2 & one) != 0)
                {
                    owner.clearMemberRequest();
                    briroto.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
            }
        }
    }

    /**
     * Set in sendTicketRequest and read by sendInvite and by the completion and failure paths.
     */
    private GInvite invite;
    /**
     * Kept so TicketReadyListener can detach itself from the same ticket it was added to.
     */
    private GTicket requestTicket;
    private GCardMemberPrivate member;
    private GCardTicketPrivate cardTicket;
}
