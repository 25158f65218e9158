/*
 * Detects ticket arrival by placing a circular region around each ticket's destination and
 * watching the location manager for region-entered events. start() must run before any monitoring
 * call, because it creates the id-to-ticket table and attaches the listener; stop() tears both
 * down. When a region is entered, its ticket is found by the region id, and the event is dropped
 * if the last known location lies beyond the filter radius. Otherwise the arrival listener is
 * told.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PlatformArrivalProvider implements ArrivalProvider
{
    public PlatformArrivalProvider()
    {
        // These defaults hold until onPrimitive supplies "arrival_radius" or "filter_radius". The
        // arrival radius sets the size of each monitored region, and the filter radius limits how
        // far the last known location may be from a region.
        _arrivalRadius = 60.0;
        _filterRadius = 1000.0;
    }

    @Override
    public void start(GBriroto briroto)
    {
        _ticketsById = new GHashtable<String, GTicket>();
        _briroto = briroto;
        _locationManager = (GLocationManagerPrivate)briroto.getLocationManager();
        _regionListener = new RegionEventListener();
        // The listener keeps a reference to this provider so that region events are routed back to
        // onRegionEntered.
        _regionListener.attach(_locationManager, Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        // Monitoring is stopped for every ticket first, while the table still exists, because
        // clearTickets enumerates it.
        clearTickets();
        _ticketsById.clear();
        _ticketsById = null;

        _regionListener.stop();
        _regionListener = null;
        _briroto = null;
    }

    @Override
    public void onPrimitive(GPrimitive primitive)
    {
        if (null != primitive)
        {
            String filterRadiusKey = Helpers.staticString("filter_radius");
            String arrivalRadiusKey = Helpers.staticString("arrival_radius");

            // Each key is applied only when present, so a primitive carrying one setting leaves
            // the other unchanged. A new arrival radius affects only regions created afterwards,
            // while the filter radius is read on every entered event.
            if (primitive.hasKey(filterRadiusKey))
            {
                _filterRadius = primitive.getDouble(filterRadiusKey);
            }

            if (primitive.hasKey(arrivalRadiusKey))
            {
                _arrivalRadius = primitive.getDouble(arrivalRadiusKey);
            }
        }
    }

    @Override
    public void setArrivalListener(ArrivalListener arrivalListener)
    {
        _arrivalListener = arrivalListener;
    }

    @Override
    public void startMonitoring(GTicket ticket)
    {
        if (null != ticket)
        {
            startTicketMonitoring((GTicketPrivate)ticket);
        }
    }

    @Override
    public void stopMonitoring(GTicket ticket)
    {
        if (null != ticket)
        {
            stopTicketMonitoring((GTicketPrivate)ticket);
        }
    }

    @Override
    public void clearTickets()
    {
        // The tickets are copied out before any are stopped, because stopMonitoring removes
        // entries from _ticketsById; this way no removal happens while its keys are being
        // enumerated.
        GVector<GTicket> tickets = new GVector<GTicket>();
        for (Enumeration<String> e = _ticketsById.keys(); e.hasMoreElements();)
        {
            String id = e.nextElement();
            tickets.addElement(_ticketsById.get(id));
        }

        int size = tickets.length();
        for (int i = 0; i < size; ++i)
        {
            this.stopMonitoring(tickets.at(i));
        }
    }

    private void startTicketMonitoring(GTicketPrivate ticket)
    {
        GPlace destination = ticket.getDestination();
        // A ticket without a destination never enters the table, so it can never produce an
        // arrival.
        if (null != destination)
        {
            String id = ticket.getId();
            // The region takes the ticket id as its own id, which is how onRegionEntered maps an
            // entered region back to its ticket.
            RegionImpl region = new RegionImpl(destination.getLatitude(), destination.getLongitude(), _arrivalRadius, 3.0, id);

            _ticketsById.put(id, ticket);
            // The region is stored on the ticket so that stopTicketMonitoring can hand the same
            // object back to the location manager.
            ticket.setXoaRegion(region);

            _locationManager.startMonitoring(region);
        }
    }

    private void stopTicketMonitoring(GTicketPrivate ticket)
    {
        GRegion region = ticket.getXoaRegion();
        // A ticket with no stored region was never monitored here, so it is left alone.
        if (null != region)
        {
            _locationManager.stopMonitoring(region);
            _ticketsById.remove(ticket.getId());
            ticket.setXoaRegion(null);;
        }
    }

    private void notifyArrival(GTicket ticket)
    {
        if (Debug.getLevel() <= 1)
        {
            Helpers.log(1, "[Ticket arrival triggered] Provider: PlatformArrivalProvider ");
        }

        if (null != _arrivalListener)
        {
            _arrivalListener.ticketArrived(ticket);
        }
    }

    public void onRegionEntered(GRegion region)
    {
        if (null != region)
        {
            // An entered region whose id is not in the table is ignored.
            GTicket ticket = _ticketsById.get(region.getId());
            if (null != ticket && isLocationClose(region))
            {
                notifyArrival(ticket);
            }
        }
    }

    private boolean isLocationClose(GRegion region)
    {
        GLocation lastLocation = _locationManager.getLocationProvider().getLastKnownLocation();
        // With no last known location the event is not filtered and counts as an arrival.
        if (null != lastLocation)
        {
            // if we have a last known location then check how far it is from the region
            double distance = lastLocation.distanceTo(region);

            if (Debug.getLevel() <= 1) {
                StringBuilder sb = CoreFactory.createStringBuilder(500);
                sb.append("[PlatformArrivalProvider.isLocationClose] Distance: ");
                sb.append(Helpers.toString(distance, 0));
                sb.append(" Filter radius: ");
                sb.append(Helpers.toString(_filterRadius, 0));
                Helpers.log(1, sb.toString());
            }

            // For example, with the default filter radius of 1000, a last known location at
            // distance 1500 is rejected, while one at 800 passes.
            if (distance > _filterRadius)
            {
                Helpers.log(1, "[PlatformArrivalProvider.isLocationClose] Filtering out region entered event with distance > filter radius.");

                return false;
            }
        }

        return true;
    }

    private static class RegionEventListener implements GEventListener
    {
        public void attach(GLocationManager locationManager, PlatformArrivalProvider platformArrivalProvider)
        {
            _locationManager = locationManager;
            _platformArrivalProvider = platformArrivalProvider;
            _locationManager.addListener(createListenerProxy());
        }

        public void stop()
        {
            _locationManager.removeListener(createListenerProxy());
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object cookie)
        {
            // Region events with the region-entered flag set
            if (8 == type1
                && ((type2 & 0x10) != 0))
            {
                // For these events the cookie carries the region that was entered.
                GRegion region = (GRegion)cookie;
                _platformArrivalProvider.onRegionEntered(region);
            }
        }

        protected GEventListener createListenerProxy()
        {
            return Helpers.wrapThis(this);
        }

        private GLocationManager _locationManager;
        private PlatformArrivalProvider _platformArrivalProvider;
    }

    private GBriroto _briroto;
    private GLocationManagerPrivate _locationManager;
    private RegionEventListener _regionListener;
    private double _arrivalRadius;
    private double _filterRadius;
    private ArrivalListener _arrivalListener;
    private GHashtable<String, GTicket> _ticketsById;
}
