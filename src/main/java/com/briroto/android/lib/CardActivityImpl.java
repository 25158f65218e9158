/*
 * Holds one card's event timeline. addEvents merges incoming batches, drops ids already held
 * through _eventsById, keeps _events sorted by creation time, caps it at EVENT_LIMIT and notifies
 * listeners through the CommonSink. Notifications go out only between start and stop, while a
 * Briroto instance is held. _events and _eventsById must always describe the same set of events,
 * so clearEvents and stop empty both together with the sync marker.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Internal implementation of {@link com.briroto.android.api.GCardActivity}
 */
class CardActivityImpl implements GCardActivityPrivate
{
    private interface EventComparator extends Comparator<GCardEvent> {}

    private static class EventTimeComparator implements EventComparator
    {
        @Override
        public int compare(GCardEvent lhs, GCardEvent rhs)
        {
            return compareEvents(lhs, rhs);
        }

        public int compareEvents(GCardEvent event1, GCardEvent event2)
        {
            long t1 = event1.getCreatedTime();
            long t2 = event2.getCreatedTime();
            // Explicit comparison is used because subtracting the two longs and narrowing to int
            // could overflow and flip the sign. Equal times return 0.
            return (t1 < t2) ? -1 : (t1 > t2) ? 1 : 0;
        }
    }


    public CardActivityImpl()
    {
        _sink = new CommonSink(Helpers.staticString("CardActivity"));
        _events = new GVector<GCardEvent>();
        _comparator = new EventTimeComparator();
        _eventsById = new GHashtable<String, GCardEvent>();
        _synced = false;
    }

    @Override
    public GArray<GCardEvent> getEvents()
    {
        return _events;
    }

    @Override
    public GCardEvent getMostRecentEvent()
    {
        GCardEvent event = null;

        int count = _events.size();
        if (0 != count) {
            // The last element is the newest, because addEvents re-sorts ascending by creation
            // time whenever it keeps a new event.
            event = _events.elementAt(count - 1);
        }

        return event;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    @Override
    public boolean isSynced()
    {
        return _synced;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        // _eventsById and the sync marker are cleared here too, so events seen before are fetched
        // and accepted again afterwards.
        _events.removeAllElements();
        _eventsById.clear();
        _latestSynced = null;
        _sink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;
    }

    @Override
    public void setSynced(boolean synced)
    {
        // Only a false-to-true change is acted on. setSynced(false) leaves the flag untouched, so
        // once true it stays true for this object.
        if ((_synced != synced) && synced) {
            _synced = synced;

            // If active, dispatch an event
            if (null != _briroto) {
                GCardActivityPrivate activity = Helpers.wrapThis(this);
                // Event 23 with detail 2 is sent for the sync change, while addEvents uses detail
                // 1.
                eventsOccurred(_briroto, 23, 2, activity);
            }
        }
    }

    @Override
    public void setFetching(boolean fetching)
    {
        _fetching = fetching;
    }

    @Override
    public boolean isFetching()
    {
        return _fetching;
    }

    @Override
    public void setNeedToFetch(boolean needToFetch)
    {
        _needToFetch = needToFetch;
    }

    @Override
    public boolean needToFetch()
    {
        return _needToFetch;
    }

    @Override
    public void clearEvents()
    {
        _events.removeAllElements();
        _eventsById.clear();
        _latestSynced = null;
    }

    @Override
    public void addEvents(GVector<GCardEvent> events)
    {
        // Filter out elements we already have
        int ii = events.size();
        if (0 != ii) {
            // The loop walks backwards so removeElementAt does not shift elements not yet visited.
            // The caller's vector is edited in place and ends up holding only the events newly
            // kept. A duplicate inside the same batch is also dropped: for incoming [A, B, A] with
            // nothing held, index 2 adds A, index 1 adds B, and index 0 finds A's id already
            // present and removes it, leaving [B, A].
            for (--ii; ii >= 0; --ii) {
                GCardEvent event = events.elementAt(ii);
                String id = event.getId();
                if (_eventsById.containsKey(id)) {
                    events.removeElementAt(ii);
                } else {
                    _events.addElement(event);
                    _eventsById.put(id, event);
                }
            }

            // Trim as needed
            if (0 != events.size()) {
                // Sorting and notifying happen only when at least one event survived the filter.
                _events.sort(_comparator);
                int eventCount = _events.size();
                if (EVENT_LIMIT < eventCount) {
                    // Example: 250 held plus 10 new gives 260, so drop is 4. The four oldest
                    // entries lose their map entries first, then removeRange(0, 4) removes them
                    // from the list. Because the map entry goes too, a trimmed id can be accepted
                    // again later.
                    int drop = eventCount - EVENT_LIMIT;
                    for (ii = 0; ii < drop; ++ii) {
                        GCardEvent event = _events.elementAt(ii);
                        _eventsById.remove(event.getId());
                    }
                    _events.removeRange(0, drop);
                }

                // If we have any brand new events, notify
                if (null != _briroto) {
                    GCardActivityPrivate activity = Helpers.wrapThis(this);
                    eventsOccurred(_briroto, 23, 1, activity);
                }
            }
        }
    }

    @Override
    public void updateLatestSynced()
    {
        // Keeps a reference to the current newest event, or null when the list is empty.
        _latestSynced = getMostRecentEvent();
    }

    @Override
    public GCardEvent getLatestSynched()
    {
        return _latestSynced;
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

    
    /**
     * Upper bound on kept events; anything beyond it is trimmed from the oldest end after sorting.
     */
    private static final int EVENT_LIMIT = 256;

    private CommonSink _sink;
    private GBrirotoPrivate _briroto;

    private String _cardId;
    private GVector<GCardEvent> _events;
    private Comparator<GCardEvent> _comparator;
    /**
     * Exactly the ids present in _events, used to reject duplicates in addEvents.
     */
    private GHashtable<String, GCardEvent> _eventsById;
    private boolean _synced;
    private boolean _fetching;
    private boolean _needToFetch;
    private GCardEvent _latestSynced;

}
