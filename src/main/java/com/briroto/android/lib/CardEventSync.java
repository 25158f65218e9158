/*
 * Keeps a card's activity log in step with the server and replays fetched events onto the card's
 * members and invites. A task is built either from a pushed message, whose body names the card and
 * event type, or directly from a card. refresh then either answers a member_state_updated message
 * with a single member fetch or requests events. Fetched events are folded into a SyncState batch:
 * member and invite changes are queued for fetching or replaced by a whole-card fetch, while
 * removals are applied at once. The batch's pendingCount counts outstanding member and card
 * fetches, and decline events are dispatched only when it drops back to zero.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Card event sync task. Fetches card events and updates the card activity.
 */
class CardEventSync extends CardAction {
    ///////////////////////////////////////////////////////////////////////////
    // Public Constants
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Fetch the last 24 hours of events.
     */
    public static final int FLAG_RECENT = 0x1;   // Fetch the last 24 hours.

    /**
     * Erases all events entries from the card activity.
     */
    public static final int FLAG_CLEAR  = 0x2;   // Clear all events.

    /**
     * Delivers card change notifications after the fetch completes.
     */
    public static final int FLAG_NOTIFY = 0x4;   // Send card change notifications.

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Construct the sync task for the specified event notification.
     *
     * @param  primitive    Event received.
     * @param  briroto      Briroto parented to this object.
     */
    public CardEventSync(GBrirotoPrivate briroto,
                         GPrimitive primitive) {
        // _briroto and _cardManager must be assigned before loadFromPrimitive, which looks the
        // card up through the card manager.
        _briroto = briroto;
        _cardManager = _briroto.getCardManagerPrivate();
        // If the body, the card_id or a matching card is missing, card stays null and refresh
        // later does nothing.
        loadFromPrimitive(primitive);
    }

    /**
     * Construct the sync task for the specified card.
     *
     * @param  card    Card to sync.
     * @param  briroto Briroto parented to this object.
     */
    public CardEventSync(GBrirotoPrivate briroto,
                         GCardPrivate card) {
        _briroto = briroto;
        _cardManager = _briroto.getCardManagerPrivate();
        // The card must be non-null here, since its activity is read at once; _primitive stays
        // null, so refresh goes straight to fetchEvents.
        this.card = card;
        _cardActivity = (GCardActivityPrivate)this.card.getActivity();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Tasks
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Refresh the card activity.
     *
     * @param flags control flags.
     */
    public void refresh(int flags) {
        // If the card was found, then fetch events.
        if (card != null) {
            // Parse the member state update if applicable. If successful,
            // then the task can exit.
            if (_primitive == null || !handleMemberStateUpdate(_primitive)) {
                // Reached when there is no pushed message or it is not a member_state_updated one;
                // a handled message skips the events fetch entirely.
                fetchEvents(flags);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Primitive Parsing
    ///////////////////////////////////////////////////////////////////////////

    private void loadFromPrimitive(GPrimitive message) {
        _primitive = message;
        // The message is kept even when nothing below matches, so refresh can still test it.
        GPrimitive body = _primitive.get(Helpers.staticString("body"));
        if (body != null) {
            String id = body.getString(Helpers.staticString("card_id"));
            if (!Helpers.isEmpty(id)) {
                // _type is only set when card_id is non-empty; otherwise it stays null and
                // handleMemberStateUpdate returns false.
                _type = body.getString(Helpers.staticString("type"));
                card = (GCardPrivate)_cardManager.findCardByCardId(id);
                if (card != null) {
                    // _cardActivity stays null when no card matches; refresh checks card before
                    // anything reads it.
                    _cardActivity = (GCardActivityPrivate)card.getActivity();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Member State Sync
    ///////////////////////////////////////////////////////////////////////////

    private boolean handleMemberStateUpdate(GPrimitive message) {
        // Check if member was updated.
        boolean handled = false;
        // isEmpty guards against _type being null when loadFromPrimitive found no card_id. Any
        // other type leaves handled false.
        if (!Helpers.isEmpty(_type) && _type.equals("member_state_updated")) {
            // Parse member_id and do fetch.
            GPrimitive body = message.get(Helpers.staticString("body"));
            // A member_state_updated message with no body or no member_id still counts as handled,
            // so no events fetch follows.
            if (body == null) {
                handled = true;
            } else {
                String memberId = body.getString(Helpers.staticString("member_id"));
                if (Helpers.isEmpty(memberId)) {
                    handled = true;
                } else {
                    // Fetches the named member with a null batch, so beginBatch and endBatch in
                    // the callback do nothing and no decline dispatch follows; updateMember
                    // refreshes the card from the response.
                    _briroto.getServerPost().invokeEndpoint(new DeleteMemberRequest(new MemberFetchCallback(Helpers.wrapThis(this), memberId, null), card.getId(), memberId), true, true);
                    handled = true;
                }
            }
        }
        return handled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Card Fetch Helpers
    ///////////////////////////////////////////////////////////////////////////

    private void fetchEvents(int flags) {
        // Check if there is already a fetch in progress.
        if (_cardActivity.isFetching()) {
            // The running request's completion handler sees this flag and issues one follow-up
            // fetch with FLAG_NOTIFY only, so the flags passed to this call are not used. Several
            // calls made while fetching collapse into that single follow-up.
            _cardActivity.setNeedToFetch(true);
        } else {
            // Kick off a new fetch request.
            _flags = flags;
            // _flags is kept for onEventsFetched; it belongs to the request in flight, since this
            // branch only runs when no fetch is marked as running.
            _cardActivity.setFetching(true);

            // Determine the start time and end time, if necessary.
            long minTime = -1;
            long maxTime = -1;
            String afterId = null;
            long maxResults = -1;
            String order = Helpers.staticString("newest");
            if ((_flags & FLAG_RECENT) != 0) {
                // Example: with getTime() at 100,000,000 ms, minTime is 100,000,000 - 86,400,000 =
                // 13,600,000, one day back, and results are capped at 128.
                minTime = _briroto.getTime() - (24L * 60L * 60L * 1000L);
                maxResults = 128;
            } else {
                // Without FLAG_RECENT the request asks only for events after the newest one
                // already synced; with no synced event afterId stays null.
                GCardEvent latest = _cardActivity.getLatestSynched();
                if (latest != null) {
                    afterId = latest.getId();
                }
            }
            // The order is newest, which onEventsFetched relies on when it walks the events
            // backward.
            _briroto.getServerPost().invokeEndpoint(new CardActivityRequest(new EventsFetchCallback(Helpers.wrapThis(this)), card, minTime, maxTime, afterId, null, maxResults, order), true, true);
        }
    }

    private void onEventsFetched(GPrimitive response) {
        // Update the internal card activity.
        GVector<GCardEvent> events = new GVector<GCardEvent>();
        // An empty response adds nothing but still runs every step below, including clearing the
        // fetching flag.
        CardParser.readEvents(events, response);
        // Clearing comes before addEvents, so FLAG_CLEAR replaces the log with the fetched events
        // instead of wiping them too.
        if ((_flags & FLAG_CLEAR) != 0) {
            _cardActivity.clearEvents();
        }
        _cardActivity.addEvents(events);
        // Recomputes the latest synced event, which the next fetch without FLAG_RECENT uses as
        // afterId.
        _cardActivity.updateLatestSynced();

        // Apply the fetched events in reverse order when notifications are requested.
        if ((_flags & FLAG_NOTIFY) != 0) {
            SyncState batch = new SyncState();
            // Going from size-1 down to 0 runs oldest to newest, so a later event for the same
            // member or invite wins. For example, member_added then member_removed leaves no
            // queued fetch and the member removed.
            for (int i = events.size() - 1; i >= 0; --i) {
                applyEvent(events.elementAt(i), batch);
            }
            applyPending(batch);
        }

        // Mark the card activity as synced.
        _cardActivity.setSynced(true);
        // Fetching is cleared before needToFetch is checked, so the follow-up fetchEvents takes
        // its start branch instead of deferring again.
        _cardActivity.setFetching(false);
        if (_cardActivity.needToFetch()) {
            _cardActivity.setNeedToFetch(false);
            fetchEvents(FLAG_NOTIFY);
        }
    }

    /**
     * Member changes and invite additions are queued for fetching, removals act on the card
     * immediately, card_modified only sets a flag and declines are kept for dispatch;
     * member_stopped_sharing and unlisted types do nothing.
     */
    private void applyEvent(GCardEvent event, SyncState batch) {
        String type = event.getType();
        if (type.equals("card_modified")) {
            batch.cardModified = true;
        } else if (type.equals("member_added")) {
            queueMemberChange(event, batch);
        } else if (type.equals("member_removed")) {
            queueMemberRemoval(event, batch);
        } else if (type.equals("member_state_updated")) {
            queueMemberChange(event, batch);
        } else if (type.equals("invite_added")) {
            queueInviteAdded(event, batch);
        } else if (type.equals("invite_removed")) {
            queueInviteRemoval(event, batch);
        } else if (type.equals("member_started_sharing")) {
            queueMemberChange(event, batch);
        } else if (type.equals("member_stopped_sharing")) {
            // Ignore.
        } else if (type.equals("member_started_requesting")) {
            queueMemberChange(event, batch);
        } else if (type.equals("member_stopped_requesting")) {
            queueRequestRemoval(event, batch);
        } else if (type.equals("member_declined_request")) {
            // Queue declined request for dispatch.
            batch.requestDeclines.addElement(event);
        }
    }

    /**
     * Prefers member_id from the event data and falls back to the event's own card member id when
     * the data or field is missing or empty; the result may still be empty, which callers skip.
     */
    private String getMemberId(GCardEvent event) {
        // Parse member id from event, or fall back.
        String memberId = null;
        GPrimitive body = event.getData();
        if (body != null) {
            memberId = body.getString(Helpers.staticString("member_id"));
        }
        if (Helpers.isEmpty(memberId)) {
            memberId = event.getCardMemberId();
        }
        return memberId;
    }

    private void queueMemberChange(GCardEvent event, SyncState batch) {
        String memberId = getMemberId(event);
        if (!Helpers.isEmpty(memberId)) {
            // Keyed by member id, so several events for one member collapse into one fetch and the
            // last event stored replaces earlier ones.
            batch.memberChanges.put(memberId, event);
        }
    }

    private void queueMemberRemoval(GCardEvent event, SyncState batch) {
        String memberId = getMemberId(event);
        if (!Helpers.isEmpty(memberId)) {
            // Drops a fetch queued by an earlier event for this member, so updateMember does not
            // re-create the member after its removal.
            batch.memberChanges.remove(memberId);
            GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(memberId);
            if (member != null) {
                card.removeMember(member);
            }
        }
    }

    private void queueRequestRemoval(GCardEvent event, SyncState batch) {
        String memberId = getMemberId(event);
        if (!Helpers.isEmpty(memberId)) {
            GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(memberId);
            if (member != null) {
                // Clears the pending join request at once instead of queueing a fetch; the batch
                // is not touched.
                member.setRequest(null);
            }
        }
    }

    private void queueInviteAdded(GCardEvent event, SyncState batch) {
        GPrimitive body = event.getData();
        if (body != null) {
            String inviteId = body.getString(Helpers.staticString("invite_id"));
            if (!Helpers.isEmpty(inviteId)) {
                // Invite ids come only from event data, with no fallback, so an invite event
                // without invite_id is skipped.
                batch.inviteChanges.put(inviteId, event);
            }
        }
    }

    private void queueInviteRemoval(GCardEvent event, SyncState batch) {
        GPrimitive body = event.getData();
        if (body != null) {
            String inviteId = body.getString(Helpers.staticString("invite_id"));
            if (!Helpers.isEmpty(inviteId)) {
                // Like member removal, this cancels an earlier queued fetch for the invite and
                // removes it from the card now.
                batch.inviteChanges.remove(inviteId);
                GCardInvitePrivate invite = (GCardInvitePrivate)card.findInviteByInviteId(inviteId);
                if (invite != null) {
                    card.removeInvite(invite);
                }
            }
        }
    }

    /**
     * beginBatch holds pendingCount above zero while requests are queued, so the count cannot
     * reach zero and dispatch declines before every request is issued; the closing endBatch
     * releases that hold.
     */
    private void applyPending(SyncState batch) {
        // Begin a batch of asynchronous operations.
        beginBatch(batch);

        // Do member changes, if small.
        boolean needCardFetch = false;
        boolean needInvitesFetch = false;
        // Per-member fetches are used only when the changes number under a third of the members.
        // Example: 2 changes among 9 members gives 6 < 9, so two fetches; 3 changes gives 9 < 9,
        // which is false, so a card fetch instead. A card with no members always takes the
        // card-fetch path, even with no changes.
        if (batch.memberChanges.size() * 3 < card.getMembers().length()) {
            Enumeration<String> eMemberChanges = batch.memberChanges.keys();
            while (eMemberChanges.hasMoreElements()) {
                String memberId = eMemberChanges.nextElement();
                // Each MemberFetchCallback constructor raises pendingCount, and its success or
                // error handler lowers it again.
                _briroto.getServerPost().invokeEndpoint(new DeleteMemberRequest(new MemberFetchCallback(Helpers.wrapThis(this), memberId, batch), card.getId(), memberId), true, true);
            }
        } else {
            needCardFetch = true;
        }

        // Do invite changes, if small.
        if (batch.inviteChanges.size() * 3 < card.getInvites().length()) {
            Enumeration<String> eInviteChanges = batch.inviteChanges.keys();
            while (eInviteChanges.hasMoreElements()) {
                String inviteId = eInviteChanges.nextElement();
                // InviteFetchCallback takes no batch, so invite fetches are not counted and
                // decline dispatch does not wait for them.
                _briroto.getServerPost().invokeEndpoint(new DeleteInviteRequest(new InviteFetchCallback(Helpers.wrapThis(this), inviteId), card.getId(), inviteId), true, true);
            }
        } else {
            needInvitesFetch = true;
        }

        // Do card fetch, if needed.
        if (batch.cardModified || needCardFetch || needInvitesFetch) {
            // The listener's constructor raises pendingCount, so decline dispatch waits until
            // onCardFetched.
            CardSyncListener listener = new CardSyncListener(Helpers.wrapThis(this), batch);
            CardFetchTask task = new CardFetchTask(_briroto, card, needCardFetch, needInvitesFetch);
            task.setCallback(listener);
            task.start();
        }

        // End the batch of asynchronous operations.
        endBatch(batch);
    }

    /**
     * Applies a fetched member's data; a member not yet on the card is created, filled, then
     * added.
     */
    private void updateMember(String memberId, GPrimitive primitive) {
        // Find or create member.
        boolean needToAdd = false;
        GCardMemberPrivate member = (GCardMemberPrivate)card.findMemberByMemberId(memberId);
        if (member == null) {
            member = LibFactory.createCardMember();
            needToAdd = true;
        }

        // Update member.
        CardParser.readMember(member, primitive);
        // The member is read before addMember, so the card receives it already populated.
        if (needToAdd) {
            card.addMember(member);
        }
    }

    private void updateInvite(String inviteId, GPrimitive primitive) {
        // Find or create invite.
        boolean needToAdd = false;
        // Same find-or-create order as updateMember, applied to invites.
        GCardInvitePrivate invite = (GCardInvitePrivate)card.findInviteByInviteId(inviteId);
        if (invite == null) {
            invite = LibFactory.createCardInvite();
            needToAdd = true;
        }

        // Update invite.
        CardParser.readInvite(invite, primitive);
        if (needToAdd) {
            card.addInvite(invite);
        }
    }

    /**
     * A null batch, as used for a lone member_state_updated fetch, makes both counting methods do
     * nothing.
     */
    private void beginBatch(SyncState batch) {
        if ( batch != null )
        {
             batch.pendingCount++;
        }
    }

    private void endBatch(SyncState batch) {
        if ( batch != null )
        {
             batch.pendingCount--;
             // Dispatch happens when the count returns to zero, after applyPending's own hold, the
             // member fetches and the card fetch have all been released.
             if ( batch.pendingCount == 0 )
             {
                  dispatchRequestUpdates(batch);
             }
        }
    }

    /**
     * Matches each stored decline against the requesting member's current request. The declining
     * member comes from the event's card member id, the requester from the ticket parsed out of
     * the event data, and the invite codes must match under safeEquals. A match fires an event on
     * the declining member, carrying that member paired with the requester's request ticket; any
     * missing piece skips the event silently.
     */
    private void dispatchRequestUpdates(SyncState batch) {
        // Iterate over any decline request events.
        int count = batch.requestDeclines.size();
        for (int i = 0; i < count; ++i) {
            // Look to match a current request with the invite code of the declined ticket.
            GCardEvent event = batch.requestDeclines.elementAt(i);
            GCardTicketPrivate event_ticket = CardParser.parseRequestTicket(event.getData());
            if (event_ticket != null) {
                GCardMember declined_by = this.card.findMemberByMemberId(event.getCardMemberId());
                if (declined_by != null) {
                    GCardMember member = this.card.findMemberByMemberId(event_ticket.getCardMemberId());
                    if (member != null) {
                        GCardTicket request_ticket = member.getRequest();
                        if (request_ticket != null) {
                            if (Helpers.safeEquals(event_ticket.getInviteCode(), request_ticket.getInviteCode())) {
                                // Dispatch request event.
                                GCardMemberTicketPrivate memberTicket = LibFactory.createCardMemberTicket();
                                memberTicket.setCardMember((GCardMemberPrivate)declined_by);
                                memberTicket.setCardTicket((GCardTicketPrivate)request_ticket);
                                declined_by.eventsOccurred(this._briroto, 24, 128, memberTicket);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both activity flags first; otherwise the fetchEvents call below would see isFetching
     * and only set needToFetch.
     */
    private void onTooManyEvents() {
        // Mark the card activity as no longer fetching.
        _cardActivity.setFetching(false);
        _cardActivity.setNeedToFetch(false);

        // Refetch the whole card.
        new CardFetchTask(_briroto, card, true, true).start();

        // Perform the fetch: the recent events, as the range since the last synced one is refused.
        fetchEvents(FLAG_CLEAR | FLAG_RECENT);
    }

    /**
     * Clearing needToFetch drops any refresh deferred during the failed request; the next refresh
     * call starts a new one.
     */
    private void onFetchFailed() {
        _cardActivity.setFetching(false);
        _cardActivity.setNeedToFetch(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Structures
    ///////////////////////////////////////////////////////////////////////////

    private static class SyncState implements GCommon {
        /**
         * Per-call accumulator for onEventsFetched, created only when FLAG_NOTIFY is set.
         */
        public SyncState() {
            cardModified = false;
            memberChanges = new GHashtable<String, GCardEvent>();
            inviteChanges = new GHashtable<String, GCardEvent>();
            requestDeclines = new GVector<GCardEvent>();
            pendingCount = 0;
        }

        public boolean cardModified;
        public GHashtable<String, GCardEvent> memberChanges;
        public GHashtable<String, GCardEvent> inviteChanges;
        public GVector<GCardEvent> requestDeclines;
        /**
         * Outstanding holds from applyPending, MemberFetchCallback and CardSyncListener; reaching
         * zero in endBatch triggers dispatchRequestUpdates.
         */
        public int pendingCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Callbacks
    ///////////////////////////////////////////////////////////////////////////

    private static class MemberFetchCallback extends CardCallback<CardEventSync>
    {
        public MemberFetchCallback(CardEventSync task, String memberId, SyncState batch)
        {
            setOwner(task);
            _memberId = memberId;
            _batch = batch;
            // The count is raised at construction, before invokeEndpoint runs, which keeps it
            // balanced with the endBatch in either handler.
            owner.beginBatch(_batch);
        }

        @Override
        public void onSuccess(ServerRequest req, GPrimitive prim)
        {
            owner.updateMember(_memberId, prim);
            owner.endBatch(_batch);
        }

        @Override
        public void onError(ServerRequest req, String type)
        {
            if (type.equals("invalid_access")) {
                // The batch hold is still released below after the card is cancelled.
                owner.cancelCard();
            }
            owner.endBatch(_batch);
        }

        private String _memberId;
        private SyncState _batch;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Callbacks
    ///////////////////////////////////////////////////////////////////////////

    private static class InviteFetchCallback extends CardCallback<CardEventSync>
    {
        public InviteFetchCallback(CardEventSync task, String inviteId)
        {
            setOwner(task);
            _inviteId = inviteId;
        }

        @Override
        public void onSuccess(ServerRequest req, GPrimitive prim)
        {
            // No batch accounting happens here, unlike MemberFetchCallback.
            owner.updateInvite(_inviteId, prim);
        }

        @Override
        public void onError(ServerRequest req, String type)
        {
            if (type.equals("invalid_access")) {
                owner.cancelCard();
            }
        }

        private String _inviteId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Structures
    ///////////////////////////////////////////////////////////////////////////

    private static class CardSyncListener implements CardFetchTask.CardFetchCallback {
        public CardSyncListener(CardEventSync owner, SyncState batch) {
            _owner = owner;
            _batch = batch;
            _owner.beginBatch(_batch);
        }

        @Override
        public void onCardFetched(GCardPrivate card) {
            // Releases the hold taken in the constructor whatever the fetch produced; the fetched
            // card itself is not used.
            _owner.endBatch(_batch);
        }

        private CardEventSync _owner;
        private SyncState _batch;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Callbacks
    ///////////////////////////////////////////////////////////////////////////

    private static class EventsFetchCallback extends CardCallback<CardEventSync> {
        public EventsFetchCallback(CardEventSync task) {
            setOwner(task);
        }

        @Override
        public void onSuccess(ServerRequest req, GPrimitive prim) {
            owner.onEventsFetched(prim);
        }

        @Override
        public void onError(ServerRequest req, String type) {
            // invalid_access cancels the card, too_many_events switches to a whole-card refetch
            // plus a recent-events fetch, and any other error only clears the fetch flags.
            if (type.equals("invalid_access")) {
                owner.cancelCard();
            } else if (type.equals("too_many_events")) {
                owner.onTooManyEvents();
            } else {
                owner.onFetchFailed();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Server Calls
    ///////////////////////////////////////////////////////////////////////////


    private static class DeleteInviteRequest extends ServerRequest {
        public DeleteInviteRequest(RequestCallback callback, String cardId, String inviteId)
        {
            _callback = callback;
            _cardId = cardId;
            _inviteId = inviteId;
        }

        @Override
        public boolean url(StringBuilder out)
        {
            // Builds cards/<cardId>/invites/<inviteId>; DeleteMemberRequest builds the same shape
            // with members.
            out.append("cards/");
            out.append(_cardId);
            out.append("/invites/");
            out.append(_inviteId);
            return false;
        }

        @Override
        public int methodType() {
            return 1;
        }

        private String _cardId;
        private String _inviteId;
    }

    private static class DeleteMemberRequest extends ServerRequest
    {
        public DeleteMemberRequest(RequestCallback callback, String cardId, String memberId)
        {
            _callback = callback;
            _cardId = cardId;
            _memberId = memberId;
        }

        @Override
        public boolean url(StringBuilder out)
        {
            out.append("cards/");
            out.append(_cardId);
            out.append("/members/");
            out.append(_memberId);
            return false;
        }

        @Override
        public int methodType() {
            return 1;
        }

        private String _cardId;
        private String _memberId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private GCardManagerPrivate _cardManager;
    /**
     * Null when the pushed message names no known card.
     */
    private GCardActivityPrivate _cardActivity;
    private GPrimitive _primitive;
    /**
     * Event type from the pushed message body; null when no card_id was given.
     */
    private String _type;
    /**
     * Flags of the events request in flight, read by onEventsFetched.
     */
    private int _flags;
}
