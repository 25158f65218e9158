/*
 * Keeps a reference count of watched cards. While any card is watched, it polls other members'
 * shared tickets and acknowledges card activity. start registers this listener on the network and
 * card managers, and the first startTracking for a card also registers it on that card's activity.
 * stop unregisters and nulls both fields, so no other method may be called afterwards. Network
 * events of source 5 drive polling and the post rate, source 21 drops a card, and activity source
 * 23 acknowledges the card through CardMemberSync.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardTrackingManager implements GEventListener
{
    public CardTrackingManager()
    {
        _trackedCards = new ReferenceCounter<GCard>();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        GEventListener listener = Helpers.<GEventListener>wrapThis(this);
        _briroto.getNetworkManager().addListener(listener);
        _briroto.getCardManager().addListener(listener);
    }

    public void stop()
    {
        GEventListener listener = Helpers.<GEventListener>wrapThis(this);
        _briroto.getNetworkManager().removeListener(listener);
        _briroto.getCardManager().removeListener(listener);
        _trackedCards.reset();
        _trackedCards = null;
        _briroto = null;
    }

    /**
     * Each call adds one reference and returns the new count. Only the call that makes the count 1
     * hooks the card's activity, so repeated calls add no duplicate listener. Every call requests
     * a post, passing 5000.
     */
    public int startTracking(GCard card)
    {
        Debug.log(1, "[CardTrackingManager:starTracking] card: " + Helpers.safeStr(card.getId()));
        int numTrackers = _trackedCards.retain(card);
        if (1 == numTrackers)
        {
            trackActivity(card);
        }
        _briroto.getServerPost().doPost(5000);
        return numTrackers;
    }

    /**
     * Each call removes one reference. Example: after two startTracking calls, one stopTracking
     * returns 1 and leaves the activity listener attached; a second returns 0 and removes it.
     */
    public int stopTracking(GCard card)
    {
        Debug.log(1, "[CardTrackingManager.stopTracking] card: " + Helpers.safeStr(card.getId()));
        int numTrackers = _trackedCards.release(card);
        if (0 == numTrackers)
        {
            stopActivityTracking(card);
        }
        return numTrackers;
    }

    public int getNumTrackers(GCard card)
    {
        return _trackedCards.count(card);
    }

    public Enumeration<GCard> getTracking()
    {
        return _trackedCards.keys();
    }

    private void trackActivity(GCard card)
    {
        GEventListener listener = Helpers.<GEventListener>wrapThis(this);
        GCardActivity activity = card.getActivity();
        activity.addListener(listener);
    }

    private void stopActivityTracking(GCard card)
    {
        // Release every remaining reference to the card.
        while (_trackedCards.release(card) > 0)
        {
        }
        GEventListener listener = Helpers.<GEventListener>wrapThis(this);
        GCardActivity activity = card.getActivity();
        activity.removeListener(listener);
    }

    private void pollTrackers()
    {
        // Nothing is polled while briroto is inactive.
        if (!_briroto.isActive())
        {
            return;
        }

        // If we have a request pending, don't try and create another.
        GServerPost serverPost = _briroto.getServerPost();
        if (serverPost.areEndpointsPartiallyInvoked() || serverPost.areLocationsPartiallyUploaded())
        {
            return;
        }

        // Iterate through all cards.
        Enumeration<GCard> cards = _trackedCards.keys();
        while (cards.hasMoreElements())
        {
            // If there are no members, look at the next card.
            GCard card = cards.nextElement();
            GArray<GCardMember> members = card.getMembers();
            int memberCount = members.length();
            // A card with no members has no tickets to poll.
            if (0 == memberCount)
            {
                continue;
            }

            // Look at all members for pending tickets.
            for (int i = 0; i < memberCount; ++i)
            {
                GCardMemberPrivate member = (GCardMemberPrivate)members.at(i);

                // Ignore self when looking to poll for location.
                if (member.isSelf())
                {
                    continue;
                }

                // If there is no ticket here, we don't need to bother looking at it.
                GCardTicket cardTicket = member.getTicket();
                if (null == cardTicket)
                {
                    continue;
                }

                // Likewise, if there is no ticket on the card ticket, skip.
                GTicketPrivate ticket = (GTicketPrivate)cardTicket.getTicket();
                if (null == ticket)
                {
                    continue;
                }

                // Skip tickets not in a pollable state.
                long ticketState = ticket.getState();
                // The state passes if bit 0x02 or 0x10 is set, the same test hasActiveTrackers
                // uses. For example, state 0x10 is polled and state 0x04 is skipped.
                if ((ticketState & 0x12) == 0)
                {
                    continue;
                }

                // If the ticket doesn't have a user, we can't poll it.
                GUserPrivate user = (GUserPrivate)ticket.getUser();
                if (null == user)
                {
                    continue;
                }

                // We have something to poll, so trigger off the task.
                serverPost.invokeEndpoint(new TrackingPollTask(_briroto, member, cardTicket, user, ticket), false);
            }
        }
    }

    /**
     * Sets the post rate to the configured get rate, narrowed from long to int, only when briroto
     * is active and some tracker is pollable. Otherwise the current rate is left as it is.
     */
    private void updatePostRate()
    {
        if (_briroto.isActive() && hasActiveTrackers())
        {
            int getRate = (int)_briroto.getConfigPrivate().getGetRate();
            _briroto.getServerPost().setPostRate(getRate);
        }
    }

    /**
     * Returns true at the first tracked card with a non-self member whose ticket state has bit
     * 0x02 or 0x10. These are the same tests pollTrackers applies, except that no user is
     * required.
     */
    public boolean hasActiveTrackers()
    {
        Enumeration<GCard> cards = _trackedCards.keys();
        while (cards.hasMoreElements())
        {
            GCard card = cards.nextElement();
            GArray<GCardMember> members = card.getMembers();
            int memberCount = members.length();
            for (int i = 0; i < memberCount; ++i)
            {
                GCardMember member = members.at(i);
                if (!member.isSelf())
                {
                    GCardTicket cardTicket = member.getTicket();
                    if (cardTicket != null)
                    {
                        GTicketPrivate ticket = (GTicketPrivate)cardTicket.getTicket();
                        if (ticket != null)
                        {
                            long state = ticket.getState();
                            if ((state & 0x12) != 0)
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private void acknowledgeCardById(String cardId)
    {
        GCard card = _briroto.getCardManager().findCardByCardId(cardId);
        // Only cards that are both found and currently tracked are acknowledged.
        if ((card != null) && (getNumTrackers(card) > 0))
        {
            CardMemberSync sync = new CardMemberSync(_briroto, (GCardPrivate)card);
            sync.acknowledgeCard();
        }
    }

    // ==============================================================
    //  interface GEventListener
    // ==============================================================
    @Override
    public void eventsOccurred(GBriroto briroto, int source, int one, Object two)
    {
        if (5 == source)
        {
            // Bits 0x20 and 0x80 are tested separately, so one event can both poll and update the
            // rate.
            if ((one & 0x20) != 0)
            {
                pollTrackers();
            }
            if ((one & 0x80) != 0)
            {
                updatePostRate();
            }
        }
        else if (21 == source)
        {
            if ((one & 4) != 0)
            {
                // The payload is cast to GCard; cards with no trackers are ignored.
                GCard card = (GCard)two;
                if (getNumTrackers(card) > 0)
                {
                    stopActivityTracking(card);
                }
            }
        }
        else if (23 == source)
        {
            if ((one & 1) != 0)
            {
                // The payload is cast to GCardActivity, and its card id is used to find the card.
                GCardActivity activity = (GCardActivity)two;
                acknowledgeCardById(activity.getCardId());
            }
        }
    }

    /**
     * Polls one member's shared ticket as a TicketStopTask built with true. When it stops, it
     * clears the member's ticket only if that ticket is still the polled card ticket. It then sets
     * the ticket state to 4, fires a source 4 event with 2048, and removes the ticket from the
     * ticket manager.
     */
    private static class TrackingPollTask extends TicketStopTask
    {
        public TrackingPollTask(GBrirotoPrivate briroto, GCardMemberPrivate member, GCardTicket cardTicket, GUserPrivate user, GTicketPrivate ticket)
        {
            super(briroto, user, ticket, true);
            _member = member;
            _cardTicket = cardTicket;
        }

        @Override
        protected boolean onStopped()
        {
            // Compares by identity, so a card ticket that replaced the polled one in the meantime
            // is left alone.
            if (_member.getTicket() == _cardTicket)
            {
                _member.setTicket(null);
            }
            ticket.setState(4);
            ticket.eventsOccurred(_briroto, 4, 2048, ticket);
            ticketManager.removeTicket(ticket);
            return false;
        }

        private GCardMemberPrivate _member;
        private GCardTicket _cardTicket;
    }

    // Private members.
    private GBrirotoPrivate _briroto;
    /**
     * Maps each tracked card to how many startTracking calls still hold it; getTracking and the
     * polling loops enumerate its keys.
     */
    private ReferenceCounter<GCard> _trackedCards;
}
