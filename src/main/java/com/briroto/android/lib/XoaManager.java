/*
 * Decides which tickets are watched for arrival and routes arrivals back into the ticket and host
 * event streams. start reads the XoA profile list from config, keys each profile by its "id", and
 * starts or stops three arrival providers depending on whether "platform_prox", "auto_prox" and
 * "hybrid_prox" profiles are present, then re-evaluates every ticket in history. Ticket and config
 * events keep monitoring up to date, and each arrival detaches the ticket, logs it and fires
 * arrival events. start must run before the methods that read config or history, since those
 * fields are set only there.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

class XoaManager implements GEventListener
{
    /**
     * Forwards each arrival reported by a provider to the owning manager's handleTicketArrived;
     * each started provider gets its own adapter.
     */
    private static class TicketArrivalAdapter implements ArrivalListener
    {
        public TicketArrivalAdapter(XoaManager owner)
        {
            _owner = owner;
        }

        @Override
        public void ticketArrived(GTicket ticket)
        {
            _owner.handleTicketArrived(ticket);
        }

        private XoaManager _owner;
    }

    public XoaManager()
    {
    }

    /**
     * The profile map and all dependencies are set before setXoaProfile, which fills the map and
     * may start providers using _briroto.
     */
    public void start(GBrirotoPrivate briroto)
    {
        // Save briroto
        _profileMap = new GHashtable<String, GPrimitive>();
        _briroto = briroto;
        _historyManager = _briroto.getHistoryManager();
        _config = _briroto.getConfig();
        _config.addListener(Helpers.wrapThis(this));
        setXoaProfile(_config.getXoaProfile());
    }

    /**
     * Providers are stopped and dropped and the profile map is set to null, so start must run
     * again before this manager is used.
     */
    public void stop()
    {
        // Remove listeners
        _config.removeListener(Helpers.wrapThis(this));

        // Release environment specific resources
        stopPlatformProx();
        stopAutoProx();
        stopHybridProx();

        _profileMap.clear();
        _profileMap = null;
    }

    //------------------------------------------------------------------------
    // XoA profile management
    //------------------------------------------------------------------------
    private void setXoaProfile(GPrimitive profiles)
    {
        // Only array profiles are applied
        if (1 == profiles.type())
        {
            // Earlier profiles are discarded; if two entries share an id, the later one wins.
            _profileMap.clear();
            GArray<GPrimitive> profilesArray = profiles.getArray();
            for (int i = 0, length = profilesArray.length(); i < length; i ++)
            {
                GPrimitive profile = profilesArray.at(i);
                String id = profile.getString(Helpers.staticString("id"));
                _profileMap.put(id, profile);
            }

            // apply
            applyPlatformProx(_profileMap.get(Helpers.staticString("platform_prox")));
            applyAutoProx(_profileMap.get(Helpers.staticString("auto_prox")));
            applyHybridProx(_profileMap.get(Helpers.staticString("hybrid_prox")));

            // Every ticket is re-checked after providers change, since attaching is the only way a
            // newly started provider receives tickets to watch.
            triggerXoAUpdate();
        }
    }

    //------------------------------------------------------------------------
    // Custom XoA callback
    //------------------------------------------------------------------------
    public void setXoAListener(GXoAListener xoaListener)
    {
        // Installing or clearing a listener changes what shouldMonitorTicket returns, so all
        // tickets are re-evaluated at once.
        _xoaListener = xoaListener;
        triggerXoAUpdate();
    }

    private boolean shouldMonitorTicket(GTicketPrivate ticket)
    {
        boolean shouldMonitor;
        // Expire-on-arrival 0 turns monitoring off for every ticket whatever the listener says;
        // with any other value and no listener, every eligible ticket is monitored.
        if (0 == _config.getExpireOnArrival())
        {
            shouldMonitor = false;
        }
        else if (_xoaListener != null)
        {
            shouldMonitor = _xoaListener.shouldMonitorTicket(ticket);
        }
        else
        {
            shouldMonitor = true;
        }

        return shouldMonitor;
    }

    private int expireOnArrivalValue()
    {
        return _config.getExpireOnArrival();
    }

    public void triggerXoAUpdate()
    {
        GArray<GTicket> tickets = _historyManager.getTickets();
        for (int i = 0, length = tickets.length(); i < length; i ++)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
            refreshTicket(ticket);
        }
    }

    /**
     * Registers for the ticket's own events before the first activation, so later changes reach
     * eventsOccurred.
     */
    public void addTicket(GTicketPrivate ticket)
    {
        ticket.addListener(Helpers.wrapThis(this));
        activateTicket(ticket);
    }

    public void removeTicket(GTicketPrivate ticket)
    {
        detachTicket(ticket);
        ticket.removeListener(Helpers.wrapThis(this));
    }

    //------------------------------------------------------------------------
    // GEventListener
    //------------------------------------------------------------------------
    @Override
    public void eventsOccurred(GBriroto host, int type, int events, Object source)
    {
        // Which part of the "listener multiplexed" interface is this?
        switch (type)
        {
            // Several bits can arrive in one event and are handled in this order; for example
            // events 0x3 first activates the ticket and then removes it.
            case 4:
                // Look for ticket changes in order to update the ticket monitoring data
                if (0 != (1 & events))
                {
                    // Try to start monitoring the ticket
                    activateTicket((GTicketPrivate)source);
                }
                // Bit 0x40 re-evaluates fully and detaches a ticket that no longer qualifies,
                // whereas bit 1 only adds monitoring.
                if (0 != (0x40 & events))
                {
                    // Re-evaluate whether the ticket is monitored
                    refreshTicket((GTicketPrivate)source);
                }
                if (0 != (0x1000000 & events))
                {
                    // Only own tickets are monitored
                    GTicketPrivate ticket = (GTicketPrivate)source;
                    if (ticket.isMine())
                    {
                        activateTicket(ticket);
                    }
                    else
                    {
                        detachTicket(ticket);
                    }
                }
                if (0 != (2 & events))
                {
                    // Deleted tickets need to be removed
                    removeTicket((GTicketPrivate)source);
                }
                break;
            // For type 11, bit 1 reloads the profile list from config and reapplies it.
            case 11:
                if (0 != (1 & events))
                {
                    setXoaProfile(_config.getXoaProfile());
                }
                break;
        }
    }

    /**
     * A missing profile stops the provider and a present one starts it if needed and passes the
     * profile on; the auto and hybrid variants below follow the same pattern.
     */
    private void applyPlatformProx(GPrimitive value)
    {
        if (null != value)
        {
            startPlatformProx(value);
        }
        else
        {
            stopPlatformProx();
        }
    }

    private void startPlatformProx(GPrimitive value)
    {
        // Each provider is created and started once; later profile updates only pass the new
        // settings through onPrimitive.
        if (null == _platformProxMonitor)
        {
            _platformProxMonitor = new PlatformArrivalProvider();
            _platformProxMonitor.setArrivalListener(new TicketArrivalAdapter(Helpers.wrapThis(this)));
            _platformProxMonitor.start(_briroto);
        }
        _platformProxMonitor.onPrimitive(value);
    }

    private void stopPlatformProx()
    {
        if (null != _platformProxMonitor)
        {
            // The listener is cleared after stop so the dropped provider no longer holds a route
            // back to this manager.
            _platformProxMonitor.stop();
            _platformProxMonitor.setArrivalListener(null);
            _platformProxMonitor = null;
        }
    }

    private void applyAutoProx(GPrimitive value)
    {
        if (null != value)
        {
            startAutoProx(value);
        }
        else
        {
            stopAutoProx();
        }
    }

    private void startAutoProx(GPrimitive value)
    {
        if (null == _autoProxMonitor)
        {
            _autoProxMonitor = new ProximityTicketManager();
            _autoProxMonitor.setArrivalListener(new TicketArrivalAdapter(Helpers.wrapThis(this)));
            _autoProxMonitor.start(_briroto);
        }
        _autoProxMonitor.onPrimitive(value);
    }

    private void stopAutoProx()
    {
        if (null != _autoProxMonitor)
        {
            _autoProxMonitor.stop();
            _autoProxMonitor.setArrivalListener(null);
            _autoProxMonitor = null;
        }
    }

    private void applyHybridProx(GPrimitive value)
    {
        if (null != value)
        {
            startHybridProx(value);
        }
        else
        {
            stopHybridProx();
        }
    }

    private void startHybridProx(GPrimitive value)
    {
        if (null == _hybridProxMonitor)
        {
            _hybridProxMonitor = new HybridProxMonitor();
            _hybridProxMonitor.setArrivalListener(new TicketArrivalAdapter(Helpers.wrapThis(this)));
            _hybridProxMonitor.start(_briroto);
        }
        _hybridProxMonitor.onPrimitive(value);
    }

    private void stopHybridProx()
    {
        if (null != _hybridProxMonitor)
        {
            _hybridProxMonitor.stop();
            _hybridProxMonitor.setArrivalListener(null);
            _hybridProxMonitor = null;
        }
    }

    /**
     * Applies the eligibility rules both ways: attaches a ticket that qualifies and detaches one
     * that does not.
     */
    private void refreshTicket(GTicketPrivate ticket)
    {
        if (!activateTicket(ticket))
        {
            detachTicket(ticket);
        }
    }

    private boolean activateTicket(GTicketPrivate ticket)
    {
        // A ticket qualifies only if it is active, has a non-empty id and a destination, and is
        // allowed by shouldMonitorTicket; the checks stop at the first failure, so the listener is
        // asked only about otherwise eligible tickets.
        boolean attached = false;

        // Only active tickets with destinations are eligible for monitoring
        if (ticket.isActive()
                && !Helpers.isEmpty(ticket.getId())
                && (ticket.getDestination() != null)
                && shouldMonitorTicket(ticket))
        {
            attachTicket(ticket);
            attached = true;
        }

        return attached;
    }

    private void attachTicket(GTicketPrivate ticket)
    {
        // Each attach begins with a detach, so attaching the same ticket again stops and restarts
        // its monitoring on each running provider.
        detachTicket(ticket);

        // Turn on monitoring for this ticket
        if (null != _platformProxMonitor)
        {
            _platformProxMonitor.startMonitoring(ticket);
        }
        if (null != _hybridProxMonitor)
        {
            _hybridProxMonitor.startMonitoring(ticket);
        }
        if (null != _autoProxMonitor)
        {
            _autoProxMonitor.startMonitoring(ticket);
        }
    }

    private void detachTicket(GTicketPrivate ticket)
    {
        // Turn off monitoring for this ticket
        if (null != _platformProxMonitor)
        {
            _platformProxMonitor.stopMonitoring(ticket);
        }
        if (null != _hybridProxMonitor)
        {
            _hybridProxMonitor.stopMonitoring(ticket);
        }
        if (null != _autoProxMonitor)
        {
            _autoProxMonitor.stopMonitoring(ticket);
        }
    }

    /**
     * The ticket is detached before any events fire, so listeners reacting to the arrival see it
     * already unmonitored; with expire-on-arrival 2 it is also modified before those events are
     * sent.
     */
    private void handleTicketArrived(GTicket source)
    {
        Helpers.log(1, "[XoaManager.ticketArrived]");

        // No longer need to monitor for arrival
        detachTicket((GTicketPrivate)source);

        // Log the event
        _briroto.getDiagnosticsManager().logEvent(source, Helpers.staticString("ticket"), Helpers.staticString("state"), Helpers.staticString("arrived"));

        // Modify the ticket when the expire-on-arrival setting asks for it
        if (2 == expireOnArrivalValue())
        {
            source.modify(0, null, null);
        }

        // Inform everyone that the ticket has been arrived
        source.eventsOccurred(_briroto, 4, 2097152, source);
        // The same event value 2097152 goes first to the ticket's listeners with type 4 and then
        // to the host with type 1.
        _briroto.eventsOccurred(_briroto, 1, 2097152, source);
    }

    // Main interface to application/user
    private GBrirotoPrivate _briroto;
    private GHistoryManager _historyManager;
    private GXoAListener _xoaListener;
    private GConfig _config;

    // XoA profiles by id
    private GHashtable<String, GPrimitive> _profileMap;

    // Arrival monitors
    private ArrivalProvider _platformProxMonitor;
    private ArrivalProvider _hybridProxMonitor;
    private ArrivalProvider _autoProxMonitor;
}
