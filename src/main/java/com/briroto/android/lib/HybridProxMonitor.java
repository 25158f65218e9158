package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

/**
 * Arrival provider joining the platform region monitor and the location-based proximity monitor:
 * a ticket is watched by both, and whichever sees the arrival first reports it.
 */
class HybridProxMonitor implements ArrivalProvider
{
    /**
     * Both monitors are made here and are owned only by this one; callers never see them.
     */
    public HybridProxMonitor()
    {
        _platformProvider = new PlatformArrivalProvider();
        _proximityProvider = new ProximityTicketManager();
    }

    @Override
    public void start(GBriroto briroto)
    {
        // Each monitor reports to this one, which passes the arrival on
        ArrivalListener forwarder = new ArrivalForwarder(this);
        // Both monitors share one forwarder, so every arrival passes through ticketArrived here
        // before it reaches the outer listener.
        _platformProvider.setArrivalListener(forwarder);
        _proximityProvider.setArrivalListener(forwarder);
        _platformProvider.start(briroto);
        _proximityProvider.start(briroto);
    }

    @Override
    public void stop()
    {
        _platformProvider.stop();
        _proximityProvider.stop();
        // Listeners are cleared only after both monitors stopped, so an arrival reported while
        // stopping still reaches the forwarder.
        _platformProvider.setArrivalListener(null);
        _proximityProvider.setArrivalListener(null);
    }

    /**
     * The profile goes to both monitors; each reads the keys it knows (the platform one its
     * radii).
     */
    @Override
    public void onPrimitive(GPrimitive primitive)
    {
        _platformProvider.onPrimitive(primitive);
        _proximityProvider.onPrimitive(primitive);
    }

    @Override
    public void setArrivalListener(ArrivalListener listener)
    {
        // Only the outer listener changes; the monitors keep the forwarder that start gave them.
        _arrivalListener = listener;
    }

    @Override
    public void startMonitoring(GTicket ticket)
    {
        _platformProvider.startMonitoring(ticket);
        _proximityProvider.startMonitoring(ticket);
    }

    @Override
    public void stopMonitoring(GTicket ticket)
    {
        _platformProvider.stopMonitoring(ticket);
        _proximityProvider.stopMonitoring(ticket);
    }

    @Override
    public void clearTickets()
    {
        _platformProvider.clearTickets();
        _proximityProvider.clearTickets();
    }

    /**
     * The ticket stops being watched by both monitors before the arrival goes out, so the slower
     * monitor cannot report it a second time.
     */
    private void ticketArrived(GTicket ticket)
    {
        stopMonitoring(ticket);
        if (null != _arrivalListener)
        {
            _arrivalListener.ticketArrived(ticket);
        }
    }

    /**
     * A separate listener class keeps ticketArrived private: the monitors reach this one only
     * through ArrivalListener.
     */
    private static class ArrivalForwarder implements ArrivalListener
    {
        public ArrivalForwarder(HybridProxMonitor owner)
        {
            _owner = owner;
        }

        @Override
        public void ticketArrived(GTicket ticket)
        {
            _owner.ticketArrived(ticket);
        }

        private HybridProxMonitor _owner;
    }

    private ArrivalProvider _platformProvider;
    private ArrivalProvider _proximityProvider;
    private ArrivalListener _arrivalListener;
}
