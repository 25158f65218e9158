/*
 * Card model holding members, invites and a CardActivityImpl. Operations check their preconditions
 * and then start a one-shot helper, such as CardJoinRequest, CardTicketShare, CardInviteAccept or
 * CardMemberDelete, built from the Briroto instance and a wrapped reference to this card. start
 * attaches members and activity and calls requestSync, which fetches the card, re-sends held
 * invites and refreshes events once attached, in state 16 and with a non-empty id; setId and
 * setState retry it. setId keeps members, invites and activity tagged with the current id, and
 * stop tears all of them down.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Card model that gates every server operation on its numeric state. Most actions run only in
 * state 16; naming and invites are also allowed earlier. Changes are broadcast as event 22 with a
 * bit-flag detail, but only once a Briroto instance is attached via start().
 */
class CardImpl implements GCardPrivate
{
    public static GCardPrivate createCard(String cardTypeId, String name)
    {
        // Returns null when cardTypeId is empty. Otherwise the new card gets the type id, the name
        // and one member from LibFactory.createCardMember.
        GCardPrivate gcp = null;

        if (!Helpers.isEmpty(cardTypeId)) {
            gcp = LibFactory.createCard();
            gcp.setTypeId(cardTypeId);
            gcp.setName(name);
            gcp.addMember(LibFactory.createCardMember());
        }

        return gcp;
    }

    public CardImpl()
    {
        _sink = new CommonSink(Helpers.staticString("Card"));
        _state = 1;
        _createdTime = 0;
        _lastModifiedTime = 0;
        _members = new GVector<GCardMember>();
        _invites = new GVector<GCardInvite>();
        _activity = new CardActivityImpl();
        _syncRequested = false;
    }

    @Override
    public String getId()
    {
        return _cardId;
    }

    @Override
    public String getTypeId()
    {
        return _typeId;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public GCardMember getSelfMember()
    {
        return _selfMember;
    }

    @Override
    public GArray<GCardMember> getMembers()
    {
        return _members;
    }

    @Override
    public GCardMember findMemberByMemberId(String memberId)
    {
        // The scan returns the first member whose id matches, or null if none does. The user-id
        // and invite-id lookups below follow the same pattern.
        GCardMember member = null;

        // Loop through all members
        for (int ii = 0, length = _members.size(); ii < length; ++ii) {
            // See if we have a match
            GCardMember gcm = _members.elementAt(ii);
            if (Helpers.safeEquals(memberId, gcm.getId())) {
                member = gcm;
                break;
            }
        }

        return member;
    }

    @Override
    public GCardMember findMemberByUserId(String userId)
    {
        GCardMember member = null;

        // Loop through all members
        for (int ii = 0, length = _members.size(); ii < length; ++ii) {
            // See if we have a match
            GCardMember gcm = _members.elementAt(ii);
            if (Helpers.safeEquals(userId, gcm.getUserId())) {
                member = gcm;
                break;
            }
        }

        return member;
    }

    @Override
    public GCardInvite findInviteByInviteId(String inviteId)
    {
        GCardInvite invite = null;

        // Loop through all invites
        for (int ii = 0, length = _invites.size(); ii < length; ++ii) {
            // See if we have a match
            GCardInvite gci = _invites.elementAt(ii);
            if (Helpers.safeEquals(inviteId, gci.getId())) {
                invite = gci;
                break;
            }
        }

        return invite;
    }

    @Override
    public GArray<GCardInvite> getInvites()
    {
        return _invites;
    }

    @Override
    public GCardActivity getActivity()
    {
        return _activity;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public long getLastModifiedTime()
    {
        return _lastModifiedTime;
    }

    @Override
    public boolean updateName(String name)
    {
        boolean result = false;
        // Renaming is allowed only in states 1 and 16; in any other state the name is left
        // unchanged and false is returned.
        switch (_state) {
            case 1:
            case 16:
                // Only update if name is valid and different
                if (!Helpers.isEmpty(name) && !Helpers.safeEquals(name, _name)) {
                    // Update name locally now so things look good
                    setName(name);
                    // When not attached, the new name is kept only locally and reported as
                    // success. No server call is made, and setName sends no event.
                    if (null == _briroto) {
                        result = true;
                        break;
                    }
                    // Send it
                    GCardPrivate gcp = Helpers.wrapThis(this);
                    CardMemberSync sync = new CardMemberSync(_briroto, gcp);
                    // A true result means the CardMemberSync update was started, not that the
                    // server has applied it.
                    sync.updateCardName();
                    result = true;
                }
                break;
                
            default:
                break;
        }
        return result;
    }

    @Override
    public boolean startSharing(GCardTicket ticket)
    {
        boolean result = false;

        switch (_state) {
            case 16:
                {
                    // If we have a valid ticket
                    GCardTicketPrivate gctp = (GCardTicketPrivate)ticket;
                    // The offered ticket must not belong to a card yet (null card id) and must
                    // wrap a GTicket.
                    if ((null != gctp) && (null == gctp.getCardId())) {
                        // Make sure underlying ticket is set
                        GTicket underlyingTicket = gctp.getTicket();
                        if (null != underlyingTicket) {
                            // Check the state of any current ticket we have
                            GCardTicketPrivate selfTicket = (GCardTicketPrivate)_selfMember.getTicket();
                            if (null != selfTicket) {
                                underlyingTicket = selfTicket.getTicket();
                                if (null != underlyingTicket) {
                                    int state = underlyingTicket.getState();
                                    // If the self member already has a ticket whose state has
                                    // neither bit 0x10 nor 0x40 set, sharing is refused. Example:
                                    // a state of 0x20 gives 0x20 & 0x50 = 0, so false is returned;
                                    // a state of 0x10 passes.
                                    if (0 == (state & 0x50)) break;
                                }
                            }
                            // Start sharing
                            GCardPrivate gcp = Helpers.wrapThis(this);
                            CardTicketShare share = new CardTicketShare(_briroto, gcp, gctp);
                            share.start();
                            result = true;
                        }
                    }
                    break;
                }
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean stopSharing()
    {
        boolean result = false;
        
        switch (_state) {
            case 16:
                {
                    // If we have a valid ticket
                    GCardTicketPrivate selfTicket = (GCardTicketPrivate)_selfMember.getTicket();
                    if (null != selfTicket) {
                        // Check the state of the underlying ticket
                        GTicket underlyingTicket = selfTicket.getTicket();
                        // This mirrors the check in startSharing: stopping is allowed when the
                        // self ticket has no underlying ticket, or when its state has 0x10 or 0x40
                        // set.
                        if ((null == underlyingTicket) || (0 != (underlyingTicket.getState() & 0x50))) {
                            // Stop sharing
                            GCardPrivate gcp = Helpers.wrapThis(this);
                            CardTicketShare share = new CardTicketShare(_briroto, gcp, selfTicket);
                            share.stop();
                            result = true;
                        }
                    }
                    break;
                }
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean shouldReply(GCardTicket ticket)
    {
        boolean result = false;
        switch (_state) {
            case 16:
                // A null ticket, or one from another card, is never answered;
                // CardJoinRequest.canAcceptTicket decides the rest.
                if ((null != ticket) && Helpers.safeEquals(_cardId, ticket.getCardId()))
                {
                    GCardPrivate gcp = Helpers.wrapThis(this);
                    result = CardJoinRequest.canAcceptTicket(gcp, ticket);
                }
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public boolean startRequesting(GCardTicket ticket)
    {
        boolean result = false;
        switch (_state) {
            case 16:
                {
                    GCardTicketPrivate gctp = (GCardTicketPrivate)ticket;
                    // These are the same ticket checks as startSharing, without looking at any
                    // ticket the self member already holds.
                    if ((null != gctp) && (null == gctp.getCardId()) && (null != gctp.getTicket())) {
                        GCardPrivate gcp = Helpers.wrapThis(this);
                        CardJoinRequest request = new CardJoinRequest(_briroto, gcp, gctp);
                        request.start();
                        result = true;
                    }
                    break;
                }

            default:
                break;
        }
        return result;
    }

    @Override
    public boolean stopRequesting()
    {
        boolean result = false;
        switch (_state) {
            case 16:
                {
                    // Only the self member's own pending request can be stopped; false is returned
                    // when there is none.
                    GCardTicketPrivate selfRequest = (GCardTicketPrivate)_selfMember.getRequest();
                    if (null != selfRequest) {
                        GCardPrivate gcp = Helpers.wrapThis(this);
                        CardJoinRequest request = new CardJoinRequest(_briroto, gcp, selfRequest);
                        request.stop();
                        result = true;
                    }
                    break;
                }

            default:
                break;
        }
        return result;
    }

    @Override
    public boolean declineRequest(GCardTicket ticket)
    {
        boolean result = false;
        switch (_state) {
            case 16:
                // Make sure the ticket is from this card and has aspect 2
                if (Helpers.safeEquals(_cardId, ticket.getCardId()) && (2 == ticket.getAspect())) {
                    GCardPrivate gcp = Helpers.wrapThis(this);
                    CardJoinRequest request = new CardJoinRequest(_briroto, gcp, (GCardTicketPrivate)ticket);
                    request.requestInvite();
                    return true;
                }
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public boolean sendCardInvite(GCardInvite invite)
    {
        boolean result = false;
        switch (_state) {
            // Invites are accepted in states 1, 2, 4, 8 and 16, so they can be queued before the
            // card reaches state 16.
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                {
                    // Get the underlying invite and make sure we can use it
                    GInvite invitePrivate = invite.getInvite();
                    // Only invite types 1, 2, 3, 6 and 9 pass; any other type returns false at
                    // once, without touching _invites.
                    switch (invitePrivate.getType()) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 9:
                            break;

                        default:
                            return false;
                    }
                    // Only an invite whose state is 0 is added. Any other state returns false.
                    if (0 == invitePrivate.getState()) {
                        GCardInvitePrivate gcip = (GCardInvitePrivate)invite;
                        addInvite(gcip);
                        // The server accept starts right away only when attached, in state 16 and
                        // with an id. Otherwise the invite waits in _invites, and requestSync
                        // re-sends it later.
                        if ((null != _briroto) && (16 == _state) && !Helpers.isEmpty(_cardId)) {
                            GCardPrivate gcp = Helpers.wrapThis(this);
                            CardInviteAccept inviteAccept = new CardInviteAccept(_briroto, gcp, gcip);
                            inviteAccept.start();
                        }
                        result = true;
                    }
                    break;
                }

            default:
                break;
        }

        return result;
    }

    @Override
    public boolean deleteCardInvite(GCardInvite cardInvite)
    {
        boolean result = false;
        switch (_state) {
            case 16:
                {
                    // Make sure we have valid invite information
                    if ((null != cardInvite) && !Helpers.isEmpty(cardInvite.getId())) {
                        // Make sure it is from this card
                        if (Helpers.safeEquals(cardInvite.getCardId(), _cardId)) {
                            GInvite invite = cardInvite.getInvite();
                            if (null != invite) {
                                // Make sure we are not already declined
                                if (5 != invite.getState()) {
                                    CardInviteDecline decline = new CardInviteDecline(_briroto, Helpers.wrapThis(this), (GCardInvitePrivate)cardInvite);
                                    decline.start();
                                    result = true;
                                }
                            }
                        }
                    }
                    break;
                }

            default:
                break;
        }

        return result;
    }

    @Override
    public boolean acceptCardRequest(GCardInvite invite)
    {
        boolean result = false;
        switch (_state) {
            case 16:
                {
                    // The invite, its invitee and its underlying invite must all be present before
                    // CardInviteJoin is started.
                    if ((null != invite) && (null != invite.getInvitee()) && (null != invite.getInvite())) {
                        GCardPrivate card = Helpers.wrapThis(this);
                        GCardInvitePrivate privInvite = (GCardInvitePrivate)invite;
                        CardInviteJoin cardInviteJoin = new CardInviteJoin(_briroto, card, privInvite);
                        cardInviteJoin.start();
                        result = true;
                    }
                    break;
                }

            default:
                break;
        }

        return result;
    }

    @Override
    public boolean deleteMember(GCardMember member)
    {
        boolean result = false;
        // Make sure member is valid and part of the card
        if ((null != member) && _members.contains(member)) {
            GCardMemberPrivate memberPrivate = (GCardMemberPrivate)member;
            // And not currently deleting
            if (!memberPrivate.isDeleting()) {
                switch (_state) {
                    case 16:
                        {
                            GCardPrivate card = Helpers.wrapThis(this);
                            CardMemberDelete memberDelete = new CardMemberDelete(_briroto, card, memberPrivate);
                            memberDelete.start();
                            result = true;
                            break;
                        }
                    default:
                        break;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isAcknowledged()
    {
        boolean result = true;

        // If we could not find self as a member
        if (_selfMember == null) {
            // Then bail
            result = false;
        } else {
            // Grab the most recent event
            GCardEvent recent = _activity.getMostRecentEvent();
            if ((null != recent) && (_selfMember.getState().getLastAcknowledgeTime() < recent.getCreatedTime())) {
                result = false;
            }
        }

        return result;
    }

    
    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    /**
     * Attaches the card to a Briroto instance. Members and activity start before the sync so that
     * fetched data lands on started objects.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // Start any members
        for (int ii = 0, length = _members.size(); ii < length; ++ii) {
            GCardMemberPrivate gcmp = (GCardMemberPrivate)_members.elementAt(ii);
            // Members already added while detached are started only here.
            gcmp.start(briroto);
        }

        // Start activity
        _activity.start(_briroto);

        // Try to sync this card
        requestSync();
    }

    @Override
    public void stop()
    {
        // Stop all members and remove them
        for (; _members.size() > 0;) {
            // The loop always removes the last element, so the index stays valid while the vector
            // shrinks. removeMember also stops each member and posts event 22 with detail 64 while
            // _briroto is still set.
            int count = _members.size() - 1;
            GCardMemberPrivate memberPrivate = (GCardMemberPrivate)_members.elementAt(count);
            removeMember(memberPrivate);
        }

        // Remove all invites
        for (; _invites.size() > 0;) {
            // Invites are removed the same way, and each removal posts detail 256.
            int count = _invites.size() - 1;
            GCardInvitePrivate cardInvitePrivate = (GCardInvitePrivate)_invites.elementAt(count);
            removeInvite(cardInvitePrivate);
        }

        // Stop activity
        _activity.stop();

        // Remove all our listeners
        _sink.removeAllListeners();
        // _briroto is cleared only after the removals above, so they can still post their events.
        _briroto = null;
    }

    @Override
    public void setInviteCode(String inviteCode)
    {
        _inviteCode = inviteCode;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public void setId(String cardId)
    {
        // Nothing happens if the id is unchanged. Otherwise activity, members and invites are
        // retagged before any sync request, so the work started by requestSync sees matching ids.
        if (!Helpers.safeEquals(_cardId, cardId)) {
            _cardId = cardId;
            _activity.setCardId(cardId);

            // Make sure the members are associated with this card
            for (int ii = 0, length = _members.size(); ii < length; ++ii) {
                GCardMemberPrivate memberPrivate = (GCardMemberPrivate)_members.elementAt(ii);
                memberPrivate.setCardId(cardId);
            }

            // Make sure invites are associated with this card
            for (int ii = 0, length = _invites.size(); ii < length; ++ii) {
                GCardInvitePrivate invitePrivate = (GCardInvitePrivate)_invites.elementAt(ii);
                invitePrivate.setCardId(cardId);
            }

            // Sync
            if (!Helpers.isEmpty(_cardId)) {
                requestSync();
            }
        }
    }

    @Override
    public void setTypeId(String typeId)
    {
        _typeId = typeId;
    }

    @Override
    public void setState(int state)
    {
        if (state != _state) {
            _state = state;
            // Entering state 16 calls requestSync before listeners hear about the change through
            // event 22 with detail 1. Leaving state 16 starts nothing.
            if (16 == _state) {
                requestSync();
            }
            if (null != _briroto) {
                eventsOccurred(_briroto, 22, 1, Helpers.wrapThis(this));
            }
        }
    }

    @Override
    public void setName(String name)
    {
        // Event 22 with detail 8 is sent only on an actual change and only while attached.
        if (!Helpers.safeEquals(_name, name)) {
            _name = name;
            if (null != _briroto) {
                eventsOccurred(_briroto, 22, 8, Helpers.wrapThis(this));
            }
        }
    }

    @Override
    public void addMember(GCardMemberPrivate member)
    {
        // The member takes the card's current id, which may still be null before setId.
        member.setCardId(_cardId);
        _members.addElement(member);
        // The self member is recorded even while detached, so later getSelfMember and
        // isAcknowledged calls can use it.
        if (member.isSelf()) {
            _selfMember = member;
        }
        if (null != _briroto) {
            // When attached, the new member is started immediately and announced through
            // PostedEvent with detail 32, not through eventsOccurred.
            member.start(_briroto);
            if (member.isSelf()) {
                _selfMember = member;
            }
            GCardPrivate card = Helpers.wrapThis(this);
            PostedEvent.postEvent(_briroto, card, 22, 32, member);
        }
    }

    @Override
    public void removeMember(GCardMemberPrivate member)
    {
        if (member == _selfMember) {
            // Clearing _selfMember first means getSelfMember never returns a member that has been
            // stopped and removed.
            _selfMember = null;
        }
        member.setCardId(null);
        member.stop();
        _members.removeElement(member);
        if (null != _briroto) {
            GCardPrivate card = Helpers.wrapThis(this);
            PostedEvent.postEvent(_briroto, card, 22, 64, member);
        }
    }

    @Override
    public void addInvite(GCardInvitePrivate invite)
    {
        invite.setCardId(_cardId);
        _invites.addElement(invite);
        if (null != _briroto) {
            GCardPrivate card = Helpers.wrapThis(this);
            PostedEvent.postEvent(_briroto, card, 22, 128, invite);
        }
    }

    @Override
    public void removeInvite(GCardInvitePrivate invite)
    {
        invite.setCardId(null);
        _invites.removeElement(invite);
        if (null != _briroto) {
            GCardPrivate card = Helpers.wrapThis(this);
            PostedEvent.postEvent(_briroto, card, 22, 256, invite);
        }
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        _createdTime = createdTime;
    }

    @Override
    public void setLastModifiedTime(long lastModifiedTime)
    {
        _lastModifiedTime = lastModifiedTime;
    }

    
    private void requestSync()
    {
        // Four conditions must all hold: not already requested, attached, state 16 and a non-empty
        // id. _syncRequested is set here and never reset in this class, so the fetch, the invite
        // re-send and the event refresh run at most once per card object.
        if (!_syncRequested && (null != _briroto) && (16 == _state) && !Helpers.isEmpty(_cardId)) {
            _syncRequested = true;

            GCardPrivate card = Helpers.wrapThis(this);
            CardFetchTask cardFetch = new CardFetchTask(_briroto, card, true, true);
            cardFetch.start();

            // Resend any invites
            for (int ii = 0, length = _invites.size(); ii < length; ++ii) {
                GCardInvitePrivate gcip = (GCardInvitePrivate)_invites.at(ii);
                CardInviteAccept inviteAccept = new CardInviteAccept(_briroto, card, gcip);
                inviteAccept.start();
            }
            // Sync events
            CardEventSync eventSync = new CardEventSync(_briroto, card);
            eventSync.refresh(1);
        }
    }

    @Override
    public boolean addListener(GEventListener listener) { return _sink.addListener(listener); }

    @Override
    public boolean removeListener(GEventListener listener) { return _sink.removeListener(listener); }

    @Override
    public GArray<GEventListener> getListeners() { return _sink.getListeners(); }

    @Override
    public void eventsOccurred(GBriroto briroto, int events, int detail, Object extra) { _sink.eventsOccurred(Helpers.wrapThis(this), briroto, events, detail, extra); }

    @Override
    public boolean hasContext(long key) { return _sink.hasContext(key); }

    @Override
    public void associateContext(long key, Object context) { _sink.associateContext(key, context); }

    @Override
    public Object getContext(long key) { return _sink.getContext(key); }

    @Override
    public void clearContext(long key) { _sink.clearContext(key); }

    @Override
    public Enumeration<Long> getContextKeys() { return _sink.getContextKeys(); }

    @Override
    public void deriveContext(GEventSink source) { _sink.deriveContext(source); }

    
    private CommonSink _sink;
    private GBrirotoPrivate _briroto;

    /**
     * Numeric lifecycle state, starting at 1. It gates the operations above, and setState reports
     * any change.
     */
    private int _state;
    private String _cardId;
    private String _typeId;
    private String _name;
    private GCardMemberPrivate _selfMember;
    private GVector<GCardMember> _members;
    private GVector<GCardInvite> _invites;
    private GCardActivityPrivate _activity;
    private long _createdTime;
    private long _lastModifiedTime; 
    /**
     * Set to true by the first requestSync that passes its conditions.
     */
    private boolean _syncRequested;
    private String _inviteCode;
}
