/*
 * Turns ticket destinations into proximity regions and reports a ticket as arrived when its region
 * is entered. start creates the ticket-to-region table and a ProximityProvider on briroto's
 * handler. It attaches an adapter that routes region entries back here and a listener on briroto
 * that feeds the user's own location into the provider. startMonitoring and stopMonitoring keep
 * the table and the provider in step, and regionEntered maps a region back to its ticket for the
 * arrival listener. stop clears every ticket before dropping its state, and start must run before
 * the other calls because they use the table and provider it creates.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ProximityTicketManager implements ArrivalProvider
{
    public ProximityTicketManager()
    {
    }

    @Override
    public void start(GBriroto briroto)
    {
        _regions = new GHashtable<GTicket, GRegion>();
        _briroto = briroto;

        _provider = new ProximityProvider(_briroto.getHandler());
        ProximityAdapter adapter = new ProximityAdapter(Helpers.wrapThis(this));
        _provider.setProximityListener(adapter);

        _loc_listener = new LocationUpdateListener();
        _loc_listener.attach(Helpers.wrapThis(this), _briroto);
    }

    @Override
    public void stop()
    {
        // Clear requests
        clearTickets();

        // clearTickets needs the table, so it has to run before _regions is set to null.
        _regions = null;
        _arrival_listener = null;

        // Stop listening to location changes
        _loc_listener.stop();
        _loc_listener = null;
        _briroto = null;
    }

    @Override
    public void onPrimitive(GPrimitive primitive)
    {
    }

    @Override
    public void setArrivalListener(ArrivalListener listener)
    {
        _arrival_listener = listener;
    }

    @Override
    public void startMonitoring(GTicket ticket)
    {
        GPlace dest = ticket.getDestination();
        String id = ticket.getId();
        // The region is keyed by the ticket object. Monitoring the same ticket twice replaces its
        // table entry, while the earlier region stays with the provider.
        GRegion region = new RegionImpl(dest.getLatitude(), dest.getLongitude(), 60.0, 3.0, id);
        _regions.put(ticket, region);
        _provider.startMonitoring(region);
    }

    @Override
    public void stopMonitoring(GTicket ticket)
    {
        GRegion region = _regions.get(ticket);
        if (region != null)
        {
            _provider.stopMonitoring(region);
        }
        // Removal from the table happens even when no region was found, so an unknown ticket
        // leaves the provider untouched.
        _regions.remove(ticket);
    }

    @Override
    public void clearTickets()
    {
        // Keys are copied first because stopMonitoring removes entries from the table, which would
        // otherwise happen while its keys are still being enumerated.
        GVector<GTicket> tickets = new GVector<GTicket>();
        Enumeration<GTicket> e = _regions.keys();
        while (e.hasMoreElements())
        {
            tickets.addElement(e.nextElement());
        }
        int count = tickets.length();
        for (int i = 0; i < count; ++i)
        {
            GTicket ticket = tickets.at(i);
            stopMonitoring(ticket);
        }
    }

    public void regionEntered(GRegion region)
    {
        GTicket ticket = null;
        Enumeration<GTicket> e = _regions.keys();
        while (e.hasMoreElements())
        {
            GTicket t = e.nextElement();
            // Regions are matched by identity. The scan does not stop early, so if several tickets
            // map to the same region, the last one enumerated wins.
            if (_regions.get(t) == region)
            {
                ticket = t;
            }
        }
        if (ticket != null)
        {
            if (Debug.getLevel() <= 1)Helpers.log(1, "[Ticket arrival triggered] Provider: AutoProxProvider ");
            if (_arrival_listener != null)
            {
                _arrival_listener.ticketArrived(ticket);
            }
        }
    }

    public void locationChanged(GLocation location)
    {
        _provider.locationChanged(location);
    }

    private static class ProximityAdapter implements GProximityListener
    {
        public ProximityAdapter(ProximityTicketManager owner)
        {
            _owner = owner;
        }

        @Override
        public void regionEntered(GRegion region)
        {
            _owner.regionEntered(region);
        }

        @Override
        public void regionLeft(GRegion region)
        {
        }

        private ProximityTicketManager _owner;
    }

    private static class LocationUpdateListener implements GEventListener
    {
        public void attach(ProximityTicketManager owner, GBriroto briroto)
        {
            _owner = owner;
            _briroto = briroto;

            _briroto.addListener(createListener());
        }

        public void stop()
        {
            _briroto.removeListener(createListener());
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int event_type, int event_info, Object extra)
        {
            // Only event type 1 with bit 0x400 of the info set triggers an update. The location is
            // read from the user manager rather than from extra.
            if ((1 == event_type) && ((event_info & 0x400) != 0))
            {
                // Grab the most recent location and send it along
                GLocation location = _briroto.getUserManager().getSelf().getLocation();
                _owner.locationChanged(location);
            }
        }

        protected GEventListener createListener()
        {
            return Helpers.wrapThis(this);
        }

        private ProximityTicketManager _owner;
        private GBriroto _briroto;
    }

    private ArrivalListener _arrival_listener;
    private GProximityProvider _provider;
    private GBriroto _briroto;
    private GHashtable<GTicket, GRegion> _regions;
    private LocationUpdateListener _loc_listener;
}
