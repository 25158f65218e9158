package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;

/**
 * The history of my tickets (and those of my account's other devices): sends new tickets, keeps
 * them in step with the server (users/self/tickets), stores them, expires them on time and
 * watches them for arrival. The list holds the active tickets first, the newest first.
 * <p>
 * Tickets restored from storage are announced (PLATFORM_TICKET_ADDED) with the first server sync,
 * not before it; tickets sent meanwhile are announced at once.
 */
class HistoryManagerImpl implements GHistoryManagerPrivate
{
    public HistoryManagerImpl()
    {
        _tickets = new GVector<GTicket>();
        // Tickets kept back from PLATFORM_TICKET_ADDED until the first sync.
        _unannounced = new GVector<GTicket>();
        _store = new HistoryStore();
        _xoa = new XoaManager();
        _ticketListener = new TicketListener(Helpers.wrapThis(this));
        _expiryTask = new ExpiryTask(Helpers.wrapThis(this));
    }

    //------------------------------------------------------------------------
    // Life cycle
    //------------------------------------------------------------------------

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _started = true;
        // Reset at each start, so the first sync after a restart announces the restored tickets
        // again.
        _synced = false;

        // Restore the stored history
        _store.start(briroto);
        GVector<GTicketPrivate> stored = _store.load();
        // Restored before any sync; setLastViewTime only ever raises it.
        _lastViewTime = _store.getLastViewTime();
        long now = briroto.getTime();
        for (int i = 0, n = stored.size(); i < n; ++i)
        {
            SelfTicketImpl ticket = (SelfTicketImpl)stored.elementAt(i);
            ticket.attach(this, briroto);
            // The ticket is not yet in _tickets, so ticketChanged ignores what this reports; the
            // sort after the loop orders restored tickets.
            ticket.updateState(now);
            ticket.addListener(_ticketListener);
            _tickets.addElement(ticket);
            _unannounced.addElement(ticket);
        }
        sort();

        // Arrival monitoring, then the first sync
        _xoa.start(briroto);
        for (int i = 0, n = _tickets.size(); i < n; ++i)
        {
            _xoa.addTicket((GTicketPrivate)_tickets.elementAt(i));
        }
        syncRefresh();
        scheduleExpiry();
    }

    @Override
    public void stop()
    {
        // A stop without a start, or a second stop, does nothing.
        if (!_started)
        {
            return;
        }
        // Cancelled first; ExpiryTask also checks _started in case it runs anyway.
        _briroto.getHandler().cancel(_expiryTask);
        // Saved before the tickets are detached and cleared, otherwise the store would get an
        // empty history.
        save();
        _xoa.stop();
        for (int i = 0, n = _tickets.size(); i < n; ++i)
        {
            SelfTicketImpl ticket = (SelfTicketImpl)_tickets.elementAt(i);
            ticket.removeListener(_ticketListener);
            ticket.detach();
        }
        _tickets.removeAllElements();
        _unannounced.removeAllElements();
        _store.stop();
        _started = false;
        _synced = false;
        _briroto = null;
    }

    /**
     * Coming to the foreground brings the states up to date; going to the background saves.
     */
    @Override
    public void setActive(boolean active)
    {
        if (!_started)
        {
            return;
        }
        if (active)
        {
            updateState(_briroto.getTime());
        }
        else
        {
            save();
        }
    }

    /**
     * Expires the tickets whose time has passed (each tells its listeners and this history).
     */
    @Override
    public void updateState(long time)
    {
        if (!_started)
        {
            return;
        }
        // A ticket that expires reorders the list, so go through a copy
        GArray<GTicket> tickets = _tickets.clone();
        for (int i = 0, n = tickets.length(); i < n; ++i)
        {
            ((GTicketPrivate)tickets.at(i)).updateState(time);
        }
        scheduleExpiry();
    }

    //------------------------------------------------------------------------
    // GHistoryManager
    //------------------------------------------------------------------------

    @Override
    public GArray<GTicket> getTickets()
    {
        // The live, sorted vector; it changes as tickets are added, expired or reordered.
        return _tickets;
    }

    @Override
    public GTicket findTicketByTicketId(String ticketId)
    {
        if (Helpers.isEmpty(ticketId))
        {
            return null;
        }
        for (int i = 0, n = _tickets.size(); i < n; ++i)
        {
            GTicket ticket = _tickets.elementAt(i);
            if (ticketId.equals(ticket.getId()))
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Whether one of my tickets is active, or with siblings set, one of my account's other
     * devices too.
     */
    @Override
    public boolean anyActive(boolean siblings)
    {
        for (int i = 0, n = _tickets.size(); i < n; ++i)
        {
            GTicket ticket = _tickets.elementAt(i);
            if (!ticket.isActive())
            {
                // Active tickets come first
                break;
            }
            if (ticket.isMine() || (siblings && ticket.isSibling()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSynced()
    {
        return _synced;
    }

    @Override
    public boolean arePreSyncEventsEnabled()
    {
        // Always false here: restored tickets wait for the first sync.
        return false;
    }

    /**
     * Syncs the history and the invites' views with the server.
     */
    @Override
    public void refresh()
    {
        if (_started)
        {
            syncRefresh();
            _briroto.getTicketProtocol().refreshInvites();
        }
    }

    @Override
    public void simulateAddedEvents(GEventListener listener)
    {
        if (!_started || (null == listener))
        {
            return;
        }
        // Walks a copy, so a listener that changes the history does not upset the loop.
        GArray<GTicket> tickets = _tickets.clone();
        for (int i = 0, n = tickets.length(); i < n; ++i)
        {
            listener.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED, tickets.at(i));
        }
    }

    @Override
    public void setXoAListener(GXoAListener listener)
    {
        if (_started)
        {
            _xoa.setXoAListener(listener);
        }
    }

    @Override
    public void triggerXoAUpdate()
    {
        if (_started)
        {
            _xoa.triggerXoAUpdate();
        }
    }

    //------------------------------------------------------------------------
    // Sending
    //------------------------------------------------------------------------

    /**
     * Sends a new ticket (state 1): it joins the history at once and is created on the server
     * (users/self/create_ticket), then sendTicketPhase2 finishes it.
     */
    @Override
    public boolean sendTicket(GTicket ticket)
    {
        // Only a SelfTicketImpl in state 1 that is not already in the history can be sent;
        // anything else returns false and changes nothing.
        if (!_started || !(ticket instanceof SelfTicketImpl) || (1 != ticket.getState()) || _tickets.contains(ticket))
        {
            return false;
        }

        SelfTicketImpl selfTicket = (SelfTicketImpl)ticket;
        // Marked mine and moved to state 2 before any listener hears of it.
        selfTicket.setMine(true);
        selfTicket.setState(2);
        selfTicket.attach(this, _briroto);
        selfTicket.addListener(_ticketListener);

        // The invites carry the brand, and their recipients become recent ones
        GArray<GInvite> invites = selfTicket.getInvites();
        for (int i = 0, n = invites.length(); i < n; ++i)
        {
            GInvite invite = invites.at(i);
            // The brand is applied before the invite is added to the recent recipients.
            invite.applyBrand(_briroto.getBrand());
            _briroto.getRecipientsManager().addRecipient(invite);
        }

        _tickets.addElement(selfTicket);
        sort();
        _xoa.addTicket(selfTicket);
        // Announced at once, even before the first sync.
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED, selfTicket);

        // The create request goes out only after the ticket is in the history, so the reply finds
        // it through _tickets.contains in sendTicketPhase2.
        _briroto.getServerPost().invokeEndpoint(new TicketCreateRequest(_briroto, selfTicket), true);
        _briroto.okToPost();
        return true;
    }

    /**
     * The server made the ticket: it becomes active, gets what was set on it while it was being
     * made (a changed duration, the message, the destination and the data given as the old
     * properties), and its invites are created. A ticket expired meanwhile is deleted instead.
     */
    @Override
    public void sendTicketPhase2(GTicketPrivate ticket, int duration, GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        if (!_started || !_tickets.contains(ticket))
        {
            return;
        }
        SelfTicketImpl selfTicket = (SelfTicketImpl)ticket;
        // A cancelled ticket is deleted on the server instead of finished; it is not removed from
        // the history here.
        if (selfTicket.isCancelled())
        {
            _briroto.getServerPost().invokeEndpoint(new TicketDeleteRequest(_briroto, selfTicket), true);
            return;
        }

        // State 16 is the state that scheduleExpiry and the sync check treat as running.
        selfTicket.setState(16);
        // Compared with result.askedAt in syncedWithServer, so a sync asked before this moment
        // cannot end the ticket.
        selfTicket.setJoinedTime(Concurrent.getTime());

        // What the server did not get with create_ticket
        Primitive payload = new Primitive(2);
        // A start of 1,000 and a duration of 600,000 give an expire time of 601,000; a duration of
        // 0 or below, or one equal to the current duration, changes nothing.
        if ((duration > 0) && (duration != selfTicket.getDuration()))
        {
            selfTicket.setExpireTime(selfTicket.getStartTime() + duration, false);
            payload.put(SelfTicketImpl.KEY_DURATION, (long)duration);
        }
        Primitive rows = selfTicket.composeProperties(properties);
        if (rows.size() > 0)
        {
            payload.put(SelfTicketImpl.KEY_PROPERTIES, rows);
        }
        // No request is sent when there is neither a new duration nor any properties.
        if (payload.size() > 0)
        {
            _briroto.getServerPost().invokeEndpoint(new TicketRequestBase(_briroto, selfTicket.getId(), payload) {}, true);
        }

        // Then the invites not created yet
        GArray<GInvite> invites = selfTicket.getInvites();
        for (int i = 0, n = invites.length(); i < n; ++i)
        {
            GInvitePrivate invite = (GInvitePrivate)invites.at(i);
            // Only invites still in state 0 are created; the others already exist.
            if (0 == invite.getState())
            {
                _briroto.getServerPost().invokeEndpoint(new CreateInviteRequest(selfTicket, invite, _briroto), true);
            }
        }

        _briroto.getConfigPrivate().setTicketSent(true);
        selfTicket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_CREATED, selfTicket);
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, selfTicket);

        // A duration that already ended expires it now
        selfTicket.updateState(_briroto.getTime());
        sort();
        save();
        scheduleExpiry();
        _briroto.okToPost();
    }

    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        // removeElement returns false for a ticket not in the history, so no event and no save
        // follow.
        if (!_started || !_tickets.removeElement(ticket))
        {
            return;
        }
        _unannounced.removeElement(ticket);
        _xoa.removeTicket(ticket);
        ticket.removeListener(_ticketListener);
        ((SelfTicketImpl)ticket).detach();
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_REMOVED, ticket);
        save();
        _briroto.okToPost();
    }

    @Override
    public void inviteCreated(GTicketPrivate ticket, GInvitePrivate invite)
    {
        if (_started && _tickets.contains(ticket))
        {
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
            save();
        }
    }

    /**
     * Whether the ticket is active at the given time.
     */
    @Override
    public boolean isActive(GTicket ticket, long now)
    {
        // An expire time of 0 means no end: active as long as the ticket says so. With expire
        // 5,000, now 4,999 counts as active and now 5,000 does not.
        return ticket.isActive() && ((0 == ticket.getExpireTime()) || (ticket.getExpireTime() > now));
    }

    //------------------------------------------------------------------------
    // Server sync
    //------------------------------------------------------------------------

    /**
     * Asks the server for the history (with invites), back to the lookback time when one is set.
     */
    @Override
    public void syncRefresh()
    {
        if (!_started)
        {
            return;
        }
        long lookback = _briroto.getHistoryLookback();
        // A negative lookback means no limit (0). Time 10,000 with lookback 3,000 gives 7,000;
        // lookback 20,000 is clamped to 0.
        long minEndTime = (lookback >= 0) ? Math.max(0, _briroto.getTime() - lookback) : 0;
        _briroto.getServerPost().invokeEndpoint(new UserTicketsRequest(_briroto, true, minEndTime), true);
    }

    /**
     * Takes the server's history: known tickets are merged, new ones join, and my active tickets
     * the server no longer lists have ended elsewhere (not those that joined the history after
     * the sync was asked for: the server may not have had them yet).
     */
    @Override
    public void syncedWithServer(InternalStructs.SyncResult result, boolean invites)
    {
        if (!_started)
        {
            return;
        }
        long now = _briroto.getTime();

        for (int i = 0, n = result.tickets.size(); i < n; ++i)
        {
            GTicketPrivate incoming = result.tickets.elementAt(i);
            // An incoming ticket without a matching id is new and joins the history.
            GTicketPrivate local = (GTicketPrivate)findTicketByTicketId(incoming.getId());
            if (null != local)
            {
                local.merge(incoming, _briroto, invites, true);
                continue;
            }

            // The cast requires the server's tickets to be SelfTicketImpl.
            SelfTicketImpl ticket = (SelfTicketImpl)incoming;
            ticket.setJoinedTime(Concurrent.getTime());
            ticket.attach(this, _briroto);
            ticket.updateState(now);
            ticket.addListener(_ticketListener);
            _tickets.addElement(ticket);
            _xoa.addTicket(ticket);
            // After the first sync new tickets are announced at once; before it, they wait with
            // the restored ones.
            if (_synced)
            {
                _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED, ticket);
            }
            else
            {
                _unannounced.addElement(ticket);
            }
        }

        // Active tickets the server left out have ended
        GArray<GTicket> tickets = _tickets.clone();
        for (int i = 0, n = tickets.length(); i < n; ++i)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
            // Tickets without an id have not been created on the server yet and are never ended
            // here.
            if ((16 == ticket.getState()) && !Helpers.isEmpty(ticket.getId()) &&
                    (((SelfTicketImpl)ticket).getJoinedTime() < result.askedAt) &&
                    (null == result.ticketsById.get(ticket.getId())))
            {
                // now - 1 is not after now, so isActive(ticket, now) is false at once.
                ticket.setExpireTime(now - 1, true);
            }
        }

        setLastViewTime(result.latestViewTime);
        // Merges, new tickets and ended ones can all change the order.
        sort();

        // The first sync announces what was restored and found
        if (!_synced)
        {
            // Set before the loop, so the announcements go out only once.
            _synced = true;
            for (int i = 0, n = _unannounced.size(); i < n; ++i)
            {
                _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED, _unannounced.elementAt(i));
            }
            _unannounced.removeAllElements();
        }
        // Sent on every sync, not only the first.
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER, null);

        save();
        scheduleExpiry();
        _briroto.okToPost();
    }

    /**
     * Keeps the latest time one of my invites was viewed.
     */
    @Override
    public void setLastViewTime(long lastViewTime)
    {
        // The view time never goes back: an older or equal time is ignored.
        if (lastViewTime > _lastViewTime)
        {
            _lastViewTime = lastViewTime;
        }
    }

    /**
     * A ticket that cannot be created in CANCELLATION_TIMEOUT is given up.
     */
    @Override
    public boolean isCancellationTimerEnabled()
    {
        return true;
    }

    @Override
    public long getCancellationTimeout()
    {
        return CANCELLATION_TIMEOUT;
    }

    //------------------------------------------------------------------------
    // From the tickets
    //------------------------------------------------------------------------

    /**
     * One of the tickets changed by itself: the SDK's listeners hear of it and the history is
     * stored (not for changes of the trail, ETA or route only).
     */
    void ticketChanged(SelfTicketImpl ticket, int changes)
    {
        if (!_started || !_tickets.contains(ticket))
        {
            return;
        }
        // An expired ticket moves behind the active ones, so the list is sorted again.
        if (0 != (changes & BrirotoEvents.TICKET_EXPIRED))
        {
            sort();
            _briroto.okToPost();
        }
        if (0 != (changes & BrirotoEvents.TICKET_DURATION_CHANGED))
        {
            expiryChanged();
        }
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
        int passing = BrirotoEvents.TICKET_TRACK_CHANGED | BrirotoEvents.TICKET_ETA_CHANGED | BrirotoEvents.TICKET_ROUTE_CHANGED;
        // A change that is only TICKET_TRACK_CHANGED is not saved; TICKET_TRACK_CHANGED with
        // TICKET_EXPIRED is saved.
        if (0 != (changes & ~passing))
        {
            save();
        }
    }

    /**
     * The end of one of the tickets was set: wake up at the right time.
     */
    void expiryChanged()
    {
        scheduleExpiry();
    }

    /**
     * Arrival at the destination completes my ticket.
     */
    private void ticketArrived(SelfTicketImpl ticket)
    {
        if (_started && ticket.isMine())
        {
            ticket.complete();
        }
    }

    //------------------------------------------------------------------------
    // Internals
    //------------------------------------------------------------------------

    private void save()
    {
        if (_started)
        {
            _store.save(_tickets, _lastViewTime);
        }
    }

    /**
     * Active tickets first, then the one that started last first; a new order is announced
     * (PLATFORM_TICKET_LIST_REORDERED).
     */
    private void sort()
    {
        GVector<GTicket> before = _tickets.clone();
        _tickets.sort(ORDER);
        // The reorder event goes out only when the order really changed.
        if (!before.equals(_tickets) && (null != _briroto))
        {
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_LIST_REORDERED, null);
        }
    }

    private static final Comparator<GTicket> ORDER = new Comparator<GTicket>()
    {
        @Override
        public int compare(GTicket a, GTicket b)
        {
            if (a.isActive() != b.isActive())
            {
                return a.isActive() ? -1 : 1;
            }
            // A start time of 0 counts as the latest, so unstarted tickets come first within their
            // group: starts 0, 200, 500 sort as 0, 500, 200.
            long startA = (0 != a.getStartTime()) ? a.getStartTime() : Long.MAX_VALUE;
            long startB = (0 != b.getStartTime()) ? b.getStartTime() : Long.MAX_VALUE;
            return (startA == startB) ? 0 : ((startA > startB) ? -1 : 1);
        }
    };

    /**
     * Wakes up when the next active ticket is due to expire. One still active whose end has just
     * come (the clock moved on since its state was checked) is expired at once.
     */
    private void scheduleExpiry()
    {
        if (!_started)
        {
            return;
        }
        _briroto.getHandler().cancel(_expiryTask);

        long now = _briroto.getTime();
        long next = Long.MAX_VALUE;
        for (int i = 0, n = _tickets.size(); i < n; ++i)
        {
            GTicket ticket = _tickets.elementAt(i);
            // Only running tickets with an end set count; an expire time of 0 never wakes the
            // task.
            if ((16 == ticket.getState()) && (0 != ticket.getExpireTime()))
            {
                next = Math.min(next, ticket.getExpireTime());
            }
        }
        if (Long.MAX_VALUE != next)
        {
            // The extra 1 lands past the end, where expire > now no longer holds: now 1,000 and
            // end 4,000 give a delay of 3,001; an end already past gives 1.
            _briroto.getHandler().postDelayed(_expiryTask, Math.max(0, next - now) + 1);
        }
    }

    /**
     * Listens to the history's tickets for arrivals.
     */
    private static class TicketListener implements GEventListener
    {
        public TicketListener(HistoryManagerImpl owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // Only arrival codes from ticket listeners on SelfTicketImpl tickets are acted on.
            if ((BrirotoEvents.LISTENER_TICKET == type) && (0 != (code & BrirotoEvents.TICKET_ARRIVED)) &&
                    (extra instanceof SelfTicketImpl))
            {
                _owner.ticketArrived((SelfTicketImpl)extra);
            }
        }

        private HistoryManagerImpl _owner;
    }

    private static class ExpiryTask implements Runnable
    {
        public ExpiryTask(HistoryManagerImpl owner)
        {
            _owner = owner;
        }

        @Override
        public void run()
        {
            // A task that runs after stop does nothing.
            if (_owner._started)
            {
                _owner.updateState(_owner._briroto.getTime());
            }
        }

        private HistoryManagerImpl _owner;
    }

    // 5 minutes to get a ticket made
    private static final long CANCELLATION_TIMEOUT = 300000L;

    private GBrirotoPrivate _briroto;
    private boolean _started;
    private boolean _synced;
    private long _lastViewTime;
    private GVector<GTicket> _tickets;
    private GVector<GTicket> _unannounced;
    private HistoryStore _store;
    private XoaManager _xoa;
    private TicketListener _ticketListener;
    private ExpiryTask _expiryTask;
}
