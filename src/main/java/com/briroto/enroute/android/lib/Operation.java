/*
 * Holds one operation parsed from a server record and, optionally, links it to a tracking ticket.
 * The record fields come from the GPrimitive constructor or are copied in by merge, while the
 * ticket is attached later through setTicket. The ticket methods write phase, ETA, visibility and
 * metadata into that ticket, and each returns early when no ticket is attached. Changes that touch
 * ETA or visibility then call forceServerPost, which sends them through the ticket's Briroto
 * instance. setTicketPhase drives the others by storing the phase and then applying the matching
 * GPhaseConfig from the org configuration.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GPhaseConfig;

class Operation implements GOperationPrivate
{
    /**
     * Leaves every field at its Java default: zero ids and times, state 0, null strings and no
     * ticket.
     */
    public Operation()
    {
    }

    public Operation(GPrimitive data)
    {
        _state = 1;
        _id = data.getLong(StaticStrings.str("_id"));
        _taskId = data.getLong(StaticStrings.str("task_id"));
        _startTime = data.getLong(StaticStrings.str("start_time"));
        _ticketId = data.getString(StaticStrings.str("ticket_id"));
        _inviteUrl = data.getString(StaticStrings.str("invite_url"));
        _inviteCode = data.getString(StaticStrings.str("invite_code"));

        // Completed operations get state 3, all others state 1
        _state = data.getBool(StaticStrings.str("completed")) ? 3 : 1;

        // The server-reported phase is kept apart from the phase stored on the ticket, which
        // getTicketPhase reads instead.
        _serverPhase = data.getString(StaticStrings.str("phase"));
    }

    @Override
    public void merge(GOperation source)
    {
        // Copies every record field from source but keeps this object's own ticket, so an attached
        // ticket survives a refresh from newer server data.
        _state = source.getState();
        _id = source.getId();
        _taskId = source.getTaskId();
        _startTime = source.getStartTime();
        _ticketId = source.getTicketId();
        _inviteUrl = source.getInviteUrl();
        _inviteCode = source.getInviteCode();
        _serverPhase = source.getPhase();
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public long getStartTime()
    {
        return _startTime;
    }
    
    @Override
    public String getTicketId()
    {
        return _ticketId;
    }
    
    @Override
    public String getInviteUrl()
    {
        return _inviteUrl;
    }
    
    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public long getTaskId()
    {
        return _taskId;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public void setTicket(GTicket ticket)
    {
        _ticket = ticket;
    }

    @Override
    public void setInviteCode(String inviteCode)
    {
        _inviteCode = inviteCode;
    }

    @Override
    public String getTicketPhase()
    {
        // There are three outcomes: no ticket gives the unknown-phase constant, a ticket without a
        // phase property under partner 0 counts as live, and otherwise the stored property string
        // is returned.
        String phase;
        if (_ticket == null)
        {
            phase = EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
        }
        else
        {
            GPrimitive property = _ticket.getProperty(0, EnRouteConstants.PHASE_PROPERTY_KEY());
            if (property == null)
            {
                phase = EnRouteConstants.PHASE_PROPERTY_LIVE();
            }
            else
            {
                phase = property.getString();
            }
        }
        return phase;
    }

    @Override
    public String getPhase()
    {
        return _serverPhase;
    }

    @Override
    public void setTicketPhase(String phase, GOrgConfig orgConfig)
    {
        if (_ticket == null)
        {
            return;
        }
        // phase must be non-null because equals is called on it; a ticket that has no phase
        // property compares as the live constant here.
        String currentPhase = getTicketPhase();
        if (phase.equals(currentPhase))
        {
            // No change in the phase
            return;
        }

        // Update the ticket property
        GPrimitive value = CoreFactory.createPrimitive(phase);
        // Written under partner id 0, the same place getTicketPhase reads it back from.
        _ticket.appendData(0, EnRouteConstants.PHASE_PROPERTY_KEY(), value);

        // Update the ticket based on properties of the new phase
        GHashtable<String, GPhaseConfig> phaseConfigs = orgConfig.getPhaseConfigMap();
        // A phase missing from the org's phase map only makes the ticket visible; no metadata is
        // applied and the ETA is kept.
        GPhaseConfig phaseConfig = phaseConfigs.get(phase);
        if (phaseConfig != null)
        {
            setTicketVisibile(phaseConfig.isVisible());
            applyTicketMetadata(phaseConfig.getMetadata());
            if (phaseConfig.shouldClearEta())
            {
                // Writing 0 directly to the ticket bypasses the five-minute floor that
                // setTicketEta applies.
                _ticket.updateEta(0);
                forceServerPost();
            }
        }
        else
        {
            setTicketVisibile(true);
        }
    }

    @Override
    public void setTicketEta(long eta)
    {
        if (_ticket == null)
        {
            return;
        }
        // Never set an ETA below five minutes
        if (eta < 300000L)
        {
            // For example, a request of 120000 is raised to 300000, while 600000 passes through
            // unchanged.
            eta = 300000L;
        }

        _ticket.updateEta(eta);

        // Mark ticket as changed on the server
        forceServerPost();
    }

    @Override
    public void setTicketVisibile(boolean visible)
    {
        if (_ticket == null)
        {
            return;
        }
        if (visible)
        {
            _ticket.setVisibility(GC.TICKET_VISIBILITY_LOCATION_VISIBLE(), null);
        }
        else
        {
            _ticket.setVisibility(GC.TICKET_VISIBILITY_LOCATION_HIDDEN(), null);
            // Hiding also drops any route on the ticket; showing leaves the route as it is.
            if (_ticket.getRoute() != null)
            {
                _ticket.updateRoute(null);
            }
        }
        // Mark ticket as changed on the server
        forceServerPost();
    }

    @Override
    public boolean isTicketVisible()
    {
        // No attached ticket counts as not visible.
        return (_ticket == null ? false : _ticket.isVisible());
    }

    @Override
    public void applyTicketMetadata(GArray<GPrimitive> metadata)
    {
        if (_ticket == null)
        {
            return;
        }
        // Each entry gives a partner id under pid, a key under n and a value under v, appended in
        // list order; metadata must be non-null for the loop.
        for (GPrimitive data : metadata)
        {
            long       partnerId = data.getLong  (StaticStrings.str("pid"));
            String       key = data.getString(StaticStrings.str("n"));
            GPrimitive value = data.get   (StaticStrings.str("v"));
            _ticket.appendData(partnerId, key, value);
        }
    }

    /**
     * Assumes every ticket set on an operation is a GTicketPrivate, otherwise the cast throws.
     * Without an attached Briroto instance no post is made.
     */
    private void forceServerPost()
    {
        if (_ticket != null)
        {
            GTicketPrivate privateTicket = (GTicketPrivate)_ticket;
            GBrirotoPrivate privateBriroto = privateTicket.getBriroto();
            if (privateBriroto != null)
            {
                privateBriroto.getServerPost().doPost();
            }
        }
    }
    
    /**
     * Set to 1 for an open operation and 3 for a completed one when built from server data;
     * setState accepts any value.
     */
    private int      _state;
    private long     _id;
    private long     _taskId;
    private long     _startTime;
    private String   _ticketId;
    private String   _inviteUrl;
    private String   _inviteCode;
    private String   _serverPhase;

    /**
     * Attached through setTicket and may be null; each method that works on the ticket checks for
     * null first.
     */
    private GTicket  _ticket;
}
