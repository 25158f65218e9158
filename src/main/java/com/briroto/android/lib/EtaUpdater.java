package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Keeps one destination's ETA current for every ticket sharing it, re-querying directions at most
 * once a minute while the ticket table is non-empty and the updater is not paused.
 */
class EtaUpdater implements DestinationTracker
{
    public EtaUpdater(GLatLng dest)
    {
        // Save destination
        _destination = dest;

        // We have no tickets to track
        _ticketEtas = new GHashtable<GTicketPrivate, Long>();

        // No directions pending
        _directionsPending = false;

        // No eta quite yet ...
        _eta = 0;

        // Not paused at the moment
        _paused = false;
    }

    /**
     * Only the first start call takes effect; a second call while running keeps the original
     * briroto reference.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Are we already started?
        if (_briroto == null)
        {
            // Hold on to briroto
            _briroto = briroto;
        }
    }

    @Override
    public void stop()
    {
        // Are we running?
        if (_briroto != null)
        {
            // Cancel any pending timer events and listeners
            cancelTimer();
            // Without this, a pending location listener would still call back into an updater
            // whose briroto reference has just been cleared.
            removeLocationListener();

            // Release reference to briroto
            _briroto = null;

            // A response arriving after stop is ignored, so nothing is pending any longer
            _directionsPending = false;
        }
    }

    @Override
    public void setPaused(boolean val)
    {
        // Repeated calls with the same value do nothing; unpausing does not restart the timer, so
        // the next request waits for a ticket add, reset or location event.
        if (val != _paused)
        {
            // Hold onto new value
            _paused = val;

            // If we are being paused, cancel any directions timer (since we don't
            // want it to fire while this updater is paused).
            if (val)
            {
                // A timer that fired while paused would find updateEta refusing to run and the
                // chain of requests would stop silently.
                cancelTimer();
            }
        }
    }

    @Override
    public GLatLng getDestination()
    {
        return _destination;
    }

    @Override
    public void addTicket(GTicketPrivate ticket)
    {
        // Add the ticket to our table
        _ticketEtas.put(ticket, 0L);

        // Update eta for destination
        updateEta(true);
    }

    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        // Remove this ticket from our table
        _ticketEtas.remove(ticket);

        // If there are no more tickets, then stop directions timer
        if (_ticketEtas.size() == 0)
        {
            // A pending directions request is not cancelled here; its response still runs
            // updateEtas, which reschedules the timer only if tickets remain.
            cancelTimer();
        }
    }

    @Override
    public boolean isActive()
    {
        return _ticketEtas.size() > 0;
    }

    @Override
    public void reset()
    {
        // Update eta for destination, forcing a request
        updateEta(true);
    }

    /**
     * An eta_ts or eta of zero means no usable result; tickets keep their old ETA but the timer is
     * still rescheduled.
     */
    private void updateEtas(long eta_ts, long eta, GTrack track)
    {
        // Are we still running?
        if (_briroto != null)
        {
            // No longer pending
            _directionsPending = false;

            // Did we get an eta?
            if ((eta_ts != 0) &&
                (eta != 0))
            {
                // Cache the eta
                _eta = eta;

                // Loop through all our tickets and update eta
                Enumeration<GTicketPrivate> etaList = _ticketEtas.keys();
                while (etaList.hasMoreElements())
                {
                    GTicketPrivate ticket = etaList.nextElement();
                    // Inactive tickets stay in the table and are simply skipped; only removeTicket
                    // takes them out.
                    if (ticket.isActive() == true)
                    {
                        // Update this ticket's eta; the track is only shown for visible tickets
                        int state = 1;
                        // A view of -1 is passed whenever there is no track or the ticket is
                        // hidden, so cached ETAs never carry a track.
                        int view = ((track == null) || (ticket.isVisible() == false)) ? -1 : 1;
                        ticket.updateEta(state, eta_ts, eta, view, track);
                    }
                }
            }

            // Reschedule directions timer.
            //
            // NOTE: Directions timer is restarted whenever tickets remain, even in the case 
            //       that the directions response returned an error (which would be 
            //       the case in suspend mode, when requests stop). In the suspend 
            //       case, we are effectively trying to kick-start directions 
            //       requests again. It would get stuck otherwise.
            if (_ticketEtas.size() > 0)
            {
                scheduleTimer();
            }
        }
    }

    /**
     * Rescheduling always replaces the previous timer, so at most one directions timer is
     * outstanding.
     */
    private void scheduleTimer()
    {
        // Are we paused?
        if (true == _paused)
        {
            // While paused no timer exists, so updates resume only when something calls updateEta
            // again.
            return;
        }

        // Cancel any pending timers and listeners
        cancelTimer();

        // Create directions timer
        _directionsTimer = new DirectionsTimer(Helpers.wrapThis(this));

        // Schedule directions timer in one minute
        _briroto.getHandler().postDelayed(_directionsTimer, 60000L);
    }

    private void cancelTimer()
    {
        // Are we running?
        if (null != _directionsTimer)
        {
            // Remove outstanding timer
            _briroto.getHandler().cancel(_directionsTimer);
            // Clearing the field keeps stop and repeated cancels from cancelling the same runnable
            // twice.
            _directionsTimer = null;
        }
    }

    private void addLocationListener()
    {
        // Are we already listening for location changes?
        if (_locationListener == null)
        {
            // Create and add listener for location changes
            _locationListener = new LocationListener(Helpers.wrapThis(this));

            // Add listener
            _briroto.addListener(_locationListener);
        }
    }

    private void removeLocationListener()
    {
        // Do we need to remove listener?
        if (_locationListener != null)
        {
            // Remove listener
            _briroto.removeListener(_locationListener);

            // Release listener
            _locationListener = null;
        }
    }

    /**
     * The pending flag stops overlapping directions queries; a forced call during a pending
     * request is dropped, not queued.
     */
    private void updateEta(boolean force)
    {
        // Are we running?
        if ((_briroto != null) && (false == _directionsPending) && (false == _paused))
        {
            // Any timer is dropped first because every path below either reschedules it or waits
            // on location or directions.
            cancelTimer();

            // Peek at the location
            GLocation location = _briroto.getLocationManager().getLocation();

            // If we don't have a location to work from, we'll have to wait for our location to be acquired
            if (location == null)
            {
                // Add location listener
                addLocationListener();
            }
            else
            {
                // Distance tolerance before requesting new directions
                float maxDistToMove = 150.0F;

                // Check movement
                boolean moredMuch = !force && (_lastLocation != null) && (location.distanceTo(_lastLocation) < maxDistToMove);
                // Despite the name, this is true when the device moved less than 150 m since the
                // last query and the call is not forced, so the cached ETA is reused without a
                // request.
                if (moredMuch)
                {
                    // Update etas
                    updateEtas(_briroto.getTime(), _eta, null);
                }
                else
                {
                    // Set before the query so a synchronous directions callback sees the request
                    // as in flight and clears it correctly.
                    _directionsPending = true;
                    // The anchor moves only when a request is actually made, so small moves
                    // accumulate until 150 m in total is exceeded.
                    _lastLocation = location;

                    // Move passed distance tolerance. Proceed with directions request
                    GDirectionsManager dm = _briroto.getDirectionsManager();

                    // Query for directions
                    GDirections directions = dm.queryDirections(location, _destination, dm.getTravelMode());

                    // Are we listening to this one?
                    if (directions != null)
                    {
                        // Listen for updates
                        directions.addListener(new DirectionsListener(Helpers.wrapThis(this)));
                    }
                    else
                    {
                        // If we can't listen then we should consider directions as not pending any longer
                        updateEtas(0, 0, null);
                    }
                }
            }
        }
    }

    /**
     * The listener is removed first so further location events do not trigger repeated forced
     * queries.
     */
    private void onLocationAcquired()
    {
        // No longer listen for location updates
        removeLocationListener();

        // Update eta
        updateEta(true);
    }

    private void onTimerFired()
    {
        // The fired timer is forgotten before updateEta so cancelTimer does not try to cancel a
        // runnable that has already run.
        _directionsTimer = null;
        updateEta(false);
    }

    private static class LocationListener implements GEventListener
    {
        private EtaUpdater _outer;

        public LocationListener(EtaUpdater outer)
        {
            _outer = outer;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
        {
            // Is this a location event?
            if ((1 == type1))
            {
                // Did the location become valid?
                if ((type2 & 0x400) != 0)
                {
                    // Diagnostics
                    Debug.log(3, "[LocationListener.eventsOccurred] Location acquired");

                    // Let outer class know that there is a valid location
                    _outer.onLocationAcquired();
                }
            }
        }
    }

    private static class DirectionsListener implements GEventListener
    {
        private EtaUpdater _outer;

        public DirectionsListener(EtaUpdater outer)
        {
            _outer = outer;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
        {
            // Is this a directions event?
            if ((19 == type1))
            {
                // Either of the two low change bits triggers the update; the listener then removes
                // itself so each query updates at most once.
                if ((type2 & 3) != 0)
                {
                    // Diagnostics
                    Debug.log(3, "[DirectionListener.eventsOccurred] Directions Changed");

                    // Get directions
                    GDirectionsPrivate directions = (GDirectionsPrivate)target;

                    // Update eta based on changes
                    _outer.updateEtas(directions.getEtaTs(),
                                      directions.getEta(),
                                      directions.getTrack());

                    // Not interested in more changes
                    directions.removeListener(Helpers.wrapThis(this));
                }
            }
        }
    }

    private static class DirectionsTimer implements Runnable
    {
        private EtaUpdater _outer;

        public DirectionsTimer(EtaUpdater outer)
        {
            _outer = outer;
        }

        @Override
        public void run()
        {
            // Diagnostics
            Debug.log(3, "[DirectionsTimer.run] Fired");

            // Tell outer class timer has fired
            _outer.onTimerFired();
        }
    }

    private GBrirotoPrivate _briroto;
    private GEventListener _locationListener;

    private GHashtable<GTicketPrivate, Long> _ticketEtas;
    private boolean _paused;
    private GLatLng _destination;

    private Runnable _directionsTimer;

    private boolean _directionsPending;
    private long _eta;
    private GLocation _lastLocation;
}
