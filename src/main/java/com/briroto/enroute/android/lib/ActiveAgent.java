package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;

/**
 * Groups the sessions of one agent id and picks one of them as the session that getSession and
 * getTicket report.
 */
class ActiveAgent implements GActiveAgentPrivate
{
    @Override
    public void addSession(GSession session)
    {
        // Sessions are matched by id, so adding one twice replaces the stored object rather than
        // growing the list.
        for (int ii = 0; ii < _sessions.size(); ++ii) {
            GSession oldSession = _sessions.elementAt(ii);
            if (oldSession.getId() == session.getId()) {
                // This session is already in the array, replace with the newest object
                _sessions.setElementAt(session, ii);
                // A replacement returns before the best-session check, so a changed creation time
                // on a known session never moves _bestSession.
                return;
            }
        }
        
        // If this session isn't in the array, then it is new, and we add it
        _sessions.addElement(session);
        
        // Update _bestSession if needed
        if ((-1 == _bestSession) || (session.getCreatedTime() < _sessions.elementAt(_bestSession).getCreatedTime())) {
            // The newest element is always at size - 1; the earliest-created session wins, and on
            // a tie the one added first stays best.
            _bestSession = _sessions.size() - 1;
        }
    }

    @Override
    public void updateAgent(GAgent agent)
    {
        // For this call to be useful, the agent needs to exist, and it needs to have our matching id
        if ((null != agent) && (agent.getId() == _agentId)) {
            _agent = agent;
        }
    }

    @Override
    public boolean isTracking()
    {
        return _tracking;
    }

    @Override
    public boolean setTracking(boolean flag)
    {
        if (_tracking == flag) {
            return true;
        }
        
        GTicket ticket = getTicket();
        // Tracking can only be switched on while the best session's operation has a ticket;
        // switching off is always allowed.
        if ((null == ticket) && flag) {
            return false;
        }
        
        _tracking = flag;
        return true;
    }
    
    @Override
    public GAgent getAgent()
    {
        return _agent;
    }

    @Override
    public GSession getSession()
    {
        return ((-1 == _bestSession) ? null : _sessions.elementAt(_bestSession));
    }
    
    @Override
    public long getAgentId()
    {
        return _agentId;
    }
    
    @Override
    public GTicket getTicket()
    {
        // Null when there are no sessions or the best session has no operation.
        GOperation operation = (-1 == _bestSession) ? null : _sessions.elementAt(_bestSession).getOperation();
        return (null != operation) ? operation.getTicket() : null;
    }
    
    public ActiveAgent(long id)
    {
        _agentId = id;
        // -1 marks "no sessions yet"; every reader checks for it before indexing.
        _bestSession = -1;
        _sessions = new GVector<GSession>();
    }
    
    private GAgent _agent;
    private long _agentId;
    private int _bestSession;
    private GVector<GSession> _sessions;
    private boolean _tracking;
}
