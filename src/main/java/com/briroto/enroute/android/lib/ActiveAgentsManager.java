package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GActiveAgent;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;

import java.util.Iterator;

/**
 * Keeps the list of active agents built from the server's started sessions, matches platform
 * tickets to them by invite code, and forwards change events to its own listeners.
 */
class ActiveAgentsManager implements GActiveAgentsManagerPrivate
{
    @Override
    public boolean start(GEnRouteManager manager, GOrganization organization)
    {
        // If we are started, or don't have a briroto instance, then we fail
        if (_started || (null == ((GTrackingManagerPrivate)manager).getBriroto())) {
            // A second start fails, so listeners are never registered twice.
            return false;
        }

        // Record fields
        _trackingManager = (GTrackingManagerPrivate)manager;
        _organization = organization;
        _activeAgents = new GVector<GActiveAgent>();
        _activeAgentsIndex = new GHashtable<Long, GActiveAgent>();

        // Set up event generator
        _commonSource = new CommonSource(StaticStrings.str("ActiveAgentManager"), _trackingManager.getHandler());

        // Add listener to agent manager
        GAgentManager agentManager = _trackingManager.getAgentManager();
        // The listeners are created before _started is set, so events can only reach this object
        // after start has succeeded.
        _agentManagerListener = new AgentManagerListener(Helpers.wrapThis(this));
        agentManager.addListener(_agentManagerListener);

        // Add listener to briroto class
        _inviteListener = new InviteListener(Helpers.wrapThis(this));
        _trackingManager.getBriroto().addListener(_inviteListener);

        _started = true;
        return true;
    }
    
    @Override
    public void stop()
    {
        // Calling stop when not started does nothing.
        if (_started) {
            // We are now no longer started
            _started = false;
            
            // Remove the invite listener
            _trackingManager.getBriroto().removeListener(_inviteListener);
            _inviteListener = null;
            
            // Remove the listener from the agent manager
            _trackingManager.getAgentManager().removeListener(_agentManagerListener);
            _agentManagerListener = null;
            
            // Null out the list of active agents and their indexes
            _activeAgentsIndex.clear();
            // After stop the list and index are null, so getActiveAgents returns null and
            // findActiveAgentByAgentId would throw until start creates them again.
            _activeAgentsIndex = null;
            _activeAgents.removeAllElements();
            _activeAgents = null;
            
            // Null out local fields
            _organization = null;
            _trackingManager = null;
            _commonSource = null;
        }
    }
    
    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public void refresh()
    {
        // Make sure we're started
        if (isStarted()) {
            // Sync up with the server
            syncActiveAgents();
        }
     }
    
    @Override
    public GArray<GActiveAgent> getActiveAgents()
    {
        return _activeAgents;
    }
    
    @Override
    public GActiveAgent findActiveAgentByAgentId(long agentId)
    {
        // Returns null when no session for this agent id was in the last loaded list.
        return _activeAgentsIndex.get(agentId);
    }
    
    @Override
    public void registerActiveAgent(GActiveAgent agent)
    {
        // Make sure we're started
        if (isStarted()) {
            // Get the invite code (if it is available), if it is available then look for a ticket
            String inviteCode = getInviteCodeForActiveAgent(agent, true);
            // The invite code is cleaned up and written back into the operation before it is used
            // for lookup or decoding.
            if (null != inviteCode) {
                GTicket ticket = _trackingManager.getBriroto().getUserManager().findTicketByInviteCode(inviteCode);
                if (null != ticket) {
                    // We have a ticket, update the active agent, and fire an update
                    setTicket(agent, ticket);
                    // The registered event fires only when the platform already holds a ticket for
                    // this code; otherwise the invite is still decoded below, and the ticket
                    // arrives later through InviteListener.
                    activeAgentRegistered(agent);
                }
                // Inject invite code into the platform
                _trackingManager.getBriroto().decodeInvite(inviteCode, 1);
            }
        }
    }

    @Override
    public void startTracking(GActiveAgent agent)
    {
        // Make sure we're started
        if (isStarted()) {
            // Start tracking the user in the platform
            _trackingManager.getBriroto().getUserManager().startTracking(agent.getTicket().getUser());
        }
    }

    @Override
    public void stopTracking(GActiveAgent agent)
    {
        // Make sure we're started
        if (isStarted()) {
            // Stop tracking the user in the platform
            _trackingManager.getBriroto().getUserManager().stopTracking(agent.getTicket().getUser());
        }
    }
    
    @Override
    public GTrackingManagerPrivate getTrackingManager()
    {
        return _trackingManager;
    }

    @Override
    public void updateActiveAgents()
    {
        // Update active agents with any new agent information
        updateActiveAgentsWithAgentInfo(_activeAgents);
        
        // Fire synced event
        activeAgentsSynced();
    }
    
    @Override
    public void sessionsLoadedHandler(GVector<GSession> sessions)
    {
        // Create new active agents list
        GVector<GActiveAgent> activeAgents = new GVector<GActiveAgent>();
        // The new list and index are filled in local variables and swapped in together below, so
        // readers never see a half-built list.
        GHashtable<Long, GActiveAgent> activeAgentsIndex = new GHashtable<Long, GActiveAgent>();
        
        // Loop thru sessions
        for (int ii = 0; ii < sessions.size(); ++ii) {
            GSession session = sessions.elementAt(ii);
            
            // Find the active agent for this session's agent, creating it if needed
            long agentId = session.getAgentId();
            GActiveAgentPrivate activeAgent = (GActiveAgentPrivate)activeAgentsIndex.get(agentId);
            if (null == activeAgent) {
                activeAgent = new ActiveAgent(agentId);
                activeAgents.addElement(activeAgent);
                // One ActiveAgent per agent id; later sessions of the same agent are added to the
                // same object.
                activeAgentsIndex.put(agentId, activeAgent);
            }
            activeAgent.addSession(session);
        }
        
        // Try to fill each active agent with agent info as well
        updateActiveAgentsWithAgentInfo(activeAgents);
        
        // This is the new list of active agents
        _activeAgents = activeAgents;
        // The previous ActiveAgent objects are dropped, so any tracking flags or tickets set on
        // them do not carry over.
        _activeAgentsIndex = activeAgentsIndex;
        
        // Fire sync event
        activeAgentsSynced();
    }
    
    /**
     * The ticket is handed to the platform first, then attached to the first active agent whose
     * stored invite code matches.
     */
    public void platformInviteTicket(GUserTicket userTicket)
    {
        // Inject the ticket into the platform
        _trackingManager.getBriroto().viewTicket(userTicket);
        
        // Search sessions for the correct agent to register this ticket to
        registerTicketToCorrectAgent(userTicket.getTicket(), userTicket.getUser());
    }
    
    @Override
    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int what, int code, Object extra1, Object extra2)
    {
        // Distribute the event
        _commonSource.eventsOccurred(source, what, code, extra1, extra2);
    }
    
    public void activeAgentsChanged()
    {
        // Generate event
        eventsOccurred(Helpers.wrapThis(this), 6, 1, null, null);
    }
    
    public void activeAgentRegistered(GActiveAgent agent)
    {
        // Generate event
        eventsOccurred(Helpers.wrapThis(this), 6, 2, agent, null);
    }

    private void setTicket(GActiveAgent override, GTicket ticket)
    {
        GSession session = override.getSession();
        GOperation operation = (null == session) ? null : session.getOperation();
        if (null != operation) {
            ((GOperationPrivate)operation).setTicket(ticket);
        }
    }

    private void registerTicketToCorrectAgent(GTicket ticket, GUser user)
    {
        // A null ticket or code compares equal to agents whose operation has no invite code, so
        // such an agent could receive it.
        String ticketInvite = (null == ticket) ? null : ticket.getCode();
        
        // Loop thru all of our active agents first
        for (Iterator<GActiveAgent> iter = _activeAgents.iterator(); iter.hasNext();) {
            GActiveAgent activeAgent = iter.next();
            // No cleanup here: the codes compared are the ones stored by an earlier
            // registerActiveAgent call.
            String activeAgentInvite = getInviteCodeForActiveAgent(activeAgent, false);
            if (Helpers.safeEquals(ticketInvite, activeAgentInvite)) {
                // Found the matching active agent by invite code, override with this ticket!
                setTicket(activeAgent, ticket);
                
                // Generate event
                activeAgentRegistered(activeAgent);
                
                // Done
                return;
            }
        }
        
        // We couldn't find an active agent with this ticket... do nothing
    }
    
    private String getInviteCodeForActiveAgent(GActiveAgent agent, boolean cleanup)
    {
        // Get the operation of this active agent (if available)
        GSession session = agent.getSession();
        GOperation operation = ((null == session) ? null : session.getOperation());
        String inviteCode = (null == operation) ? null : operation.getInviteCode();
        
        // Check to see if cleanup is requested, and we have an invite code
        if (cleanup && (null != inviteCode)) {
            // The operation is non-null here because inviteCode could only be non-null when the
            // operation existed.
            inviteCode = _trackingManager.getBriroto().cleanupInviteCode(inviteCode);
            ((GOperationPrivate)operation).setInviteCode(inviteCode);
        }
        
        return inviteCode;
    }
    
    private void syncActiveAgents()
    {
        // Load active sessions
        _trackingManager.getRequestManager().invokeCall(new ActiveSessionListCall(_organization, new ActiveAgentSessionListTask(Helpers.wrapThis(this))));
            
        // When these agents come back, we need to populate them with full agent information too
        _trackingManager.getAgentManager().refresh();
    }
    
    private void activeAgentsSynced()
    {
        // The active agents have been synced, fire an event
        activeAgentsChanged();
    }
    
    private void updateActiveAgentsWithAgentInfo(GVector<GActiveAgent> activeAgents)
    {
        // Loop thru the agents and update each with the latest information from the agent manager
        for (int ii = 0; ii < activeAgents.size(); ++ii) {
            GActiveAgentPrivate agent = (GActiveAgentPrivate)activeAgents.elementAt(ii);
            long agentId = agent.getAgentId();
            GAgent fullAgent = _trackingManager.getAgentManager().findAgentById(agentId);
            // Agents not yet known to the agent manager keep their previous agent info, which may
            // be null.
            if (null != fullAgent) {
                agent.updateAgent(fullAgent);
            }
        }
    }
    
    protected void activeAgentListCompleted(GVector<GSession> sessions)
    {
        // This is the new list of sessions... rebuild the active agents list
        if (isStarted()) {
            sessionsLoadedHandler(sessions);
        }
    }

    /**
     * A failed load leaves the current list and index unchanged and fires no event.
     */
    protected void activeAgentListFailed(String reason)
    {
    }

    /**
     * A simple class that can be used to receive a session list from the API.
     */
    private class ActiveAgentSessionListTask extends ApiCall.ApiListenerBase
    {
        @Override
        public void complete(Object primitive, Object cookie)
        {
            // The list call always completes with a GVector of sessions, which makes this cast
            // hold.
            _activeAgentsManager.activeAgentListCompleted((GVector<GSession>)primitive);
        }
        
        @Override
        public void failed(String reason)
        {
            _activeAgentsManager.activeAgentListFailed(reason);
        }
        
        public ActiveAgentSessionListTask(ActiveAgentsManager manager)
        {
            // Record fields
            _trackingManager = manager._trackingManager;
            _activeAgentsManager = manager;
        }
        
        private ActiveAgentsManager _activeAgentsManager;
    }
    
    /**
     * A simple class that implements GListener, to update the active agents when agents change.
     */
    private class AgentManagerListener implements GListener
    {
        @Override
        public void eventsOccurred(GSource source, int what, int code, Object extra1, Object extra2)
        {
            // Both bits lead to the same full update; when both are set the update and its event
            // run twice.
            if (3 == what) {
                if ((code & 1) != 0) {
                    // This is change event for all the agents, do a full active agent update
                    _activeAgentsManager.updateActiveAgents();
                }
                if ((code & 2) != 0) {
                    // This is update event for a specific agent (may have added/updated/removed),
                    // do a full active agent update
                    _activeAgentsManager.updateActiveAgents();
                }
            }
        }
        
        public AgentManagerListener(ActiveAgentsManager manager)
        {
            _activeAgentsManager = manager;
        }

        private ActiveAgentsManager _activeAgentsManager;
    }
    
    /**
     * A simple class that implements GEventListener, to handle invite related events from the platform.
     */
    private class InviteListener extends EventListenerBase
    {
        @Override
        public void eventsOccurred(GBriroto instance, int what, int why, Object extra)
        {
            // If this is an invite event from the platform, then find out if it is a ticket vs something else
            if (1 == what) {
                // Only the 0x400000 bit of an invite event carries a GUserTicket in extra.
                if ((why & 0x400000) != 0) {
                    // This is a ticket now being managed by the platform, register it to one of our user's if possible
                    GUserTicket ticket = (GUserTicket)extra;
                    _activeAgentsManager.platformInviteTicket(ticket);
                }
                
            }
            // Otherwise, we received invite information, but no valid ticket
            else if (2 == what) {
                // Extract the briroto id, if there is one
                String brirotoId = (String)extra;
            }
        }
        
        public InviteListener(ActiveAgentsManager manager)
        {
            _activeAgentsManager = manager;
        }
        
        private ActiveAgentsManager _activeAgentsManager;
    }
    
    private boolean _started;
    private GListener _agentManagerListener;
    private GEventListener _inviteListener;
    private GTrackingManagerPrivate _trackingManager;
    private GOrganization _organization;
    private GVector<GActiveAgent> _activeAgents = new GVector<GActiveAgent>();
    private GHashtable<Long, GActiveAgent> _activeAgentsIndex = new GHashtable<Long, GActiveAgent>();
    private GSource _commonSource;
}
