/*
 * Keeps the agent's session list in step with the server and reports changes to listeners. Nothing
 * acts until start has run: refresh, setCurrentSession, startSession, completeSession and
 * updateSessionTasks return early otherwise, and stop drops the list and index, which a later
 * start rebuilds. Requests go out through the tracking manager's request manager, each carrying an
 * inner listener class whose complete or failed callback calls a matching handler here. The
 * handlers set session states, merge reloaded sessions into _sessions and _sessionsIndex, and fire
 * events through _commonSource. Starting moves a session through states 1, 2 and 3, and completing
 * moves it through 3, 4 and 5.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GStageManager;
import com.briroto.enroute.android.api.GTask;

class SessionManager implements GSessionManagerPrivate
{
    //  Construction.
    public SessionManager()
    {
        // The list keeps sessions in the order the list call returned them; _sessionsIndex maps
        // each id to the same instance, so lookups and merges reuse one object per session.
        _sessions = new GVector<GSession>();
        _sessionsIndex = new GHashtable<Long, GSession>();
        _started = false;
        _refreshing = false;
        _refreshAgain = false;
    }

    /**
     * Always returns true. Setting _started last means the guarded operations stay inactive until
     * the stage manager, if any, is running.
     */
    @Override public boolean start(GEnRouteManager trackingManager, GAgent agent)
    {
        //  Set up start state.
        _trackingManager = (GTrackingManagerPrivate)trackingManager;
        _agent = agent;
        _commonSource = new CommonSource(StaticStrings.str("SessionManager"), _trackingManager.getHandler());
        // These null checks rebuild the containers that stop sets to null, so start can follow
        // stop.
        if (null == _sessions)
        {
            _sessions = new GVector<GSession>();
        }
        if (null == _sessionsIndex)
        {
            _sessionsIndex = new GHashtable<Long, GSession>();
        }

        //  Start stage manager if required.
        GOrgConfig orgConfig = _trackingManager.getOrganization().getConfig();
        // A stage manager is made only in stage-manager control mode; otherwise _stageManager
        // stays null, and the uses here check for that.
        if (orgConfig.getSessionControlMode().equals(EnRouteConstants.SESSION_CONTROL_MODE_STAGE_MANAGER())) {
            _stageManager = new StageManager();
            _stageManager.start(_trackingManager, Helpers.wrapThis(this));
        }

        //  Ready to go.
        _started = true;
        return true;
    }

    /**
     * _started is cleared first so the guarded methods stop acting before the child components and
     * containers go away.
     */
    @Override public void stop()
    {
        //  Reset state.
        _started = false;

        //  Shut down child components.
        if (_stageManager != null)
        {
            _stageManager.stop();
            _stageManager = null;
        }

        //  Release session list.
        _sessions = null;
        _sessionsIndex.clear();
        _sessionsIndex = null;
        _commonSource = null;
    }

    @Override public boolean isStarted()
    {
        return _started;
    }

    /**
     * Refreshes are coalesced: while a load is in flight, further calls only set _refreshAgain,
     * and sessionLoadCompleted runs one more refresh when it ends. Example: three refresh calls
     * during one load cause a single extra load, not three.
     */
    @Override public void refresh()
    {
        if (isStarted())
        {
            if (_refreshing)
            {
                _refreshAgain = true;
                return;
            }

            _refreshing = true;
            // The full list is requested with completeMissing set, so sessions the server no
            // longer returns are reported completed.
            _trackingManager.refreshBriroto();
            syncSessions();
        }
    }

    @Override public GArray<GSession> getSessions()
    {
        return _sessions;
    }

    /**
     * Linear scan over the list; an empty list gives false.
     */
    @Override public boolean anyActiveSessions()
    {
        for (GSession session : _sessions)
        {
            if (3 == session.getState()) return true;
        }
        return false;
    }

    /**
     * Once an active session is picked it is never replaced, so the first active one in list order
     * wins; before that, a later entry replaces the pick if it is active or newer. Example:
     * A(state 1, created 10), B(1, 20), C(3, 5), D(3, 30) picks A, then B as newer, then C as
     * active, and keeps C. An empty list gives null.
     */
    @Override public GSession getRecommendedSession()
    {
        //  Pick a session, favouring active (state 3) and more recently created ones.
        GSession recSession = null;
        if (_sessions.length() != 0)
        {
            for (GSession session : _sessions)
            {
                if (recSession == null)
                {
                    recSession = session;
                }
                else if (3 != recSession.getState() && 3 == session.getState())
                {
                    recSession = session;
                }
                else if (3 != recSession.getState() && session.getCreatedTime() > recSession.getCreatedTime())
                {
                    recSession = session;
                }
            }
        }
        return recSession;
    }

    @Override public void setCurrentSession(GSession session)
    {
        if (!isStarted()) return;

        // Compared by reference, so passing the current instance again does not notify the stage
        // manager; null clears the current session.
        if (_currentSession != session)
        {
            _currentSession = session;
            if (_stageManager != null)
            {
                _stageManager.setSession(session);
            }
        }
    }

    @Override public GSession getCurrentSession()
    {
        return _currentSession;
    }

    @Override public GStageManager getStageManager()
    {
        return _stageManager;
    }

    @Override public void startSession(GSession session)
    {
        if (!isStarted()) return;

        // Only state 1 sessions can start. Setting state 2 before the request makes a second
        // startSession on the same session do nothing until success sets 3 or failure restores 1.
        if (1 == session.getState())
        {
            //  Update state.
            GSessionPrivate sessionPrivate = (GSessionPrivate)session;
            sessionPrivate.setState(2);

            //  Ask the API to start this session.
            GOrgConfig orgConfig = _trackingManager.getOrganization().getConfig();
            // The duration is the organization's default; SessionStartTask routes the reply to
            // sessionStartedHandler or sessionFailedToStartHandler.
            _trackingManager.getRequestManager().invokeCall(new SessionStartCall(session, orgConfig.getDefaultDuration(), new SessionStartTask(Helpers.wrapThis(this), session)));
        }
    }

    @Override public void completeSession(GSession session, int reason)
    {
        if (!isStarted()) return;

        // Only state 3 sessions can complete; moving to 4 first blocks repeat calls, and
        // sessionFailedToCompleteHandler restores 3 on failure.
        if (3 == session.getState())
        {
            //  Update state.
            GSessionPrivate sessionPrivate = (GSessionPrivate)session;
            sessionPrivate.setCompletionReason(reason);
            sessionPrivate.setState(4);

            //  Ask the API to complete this session.
            if (session == _currentSession)
            {
                // The current session is cleared before the request is sent and is not set again
                // if completion fails.
                setCurrentSession(null);
            }
            _trackingManager.getRequestManager().invokeCall(new SessionCompleteCall(session, new SessionCompleteTask(Helpers.wrapThis(this), session)));
        }
    }

    @Override public GSession findSessionById(long sessionId)
    {
        // Returns null for ids absent from the last merged list; mergeSessions leaves state 5
        // sessions out of the index.
        return _sessionsIndex.get(sessionId);
    }

    @Override public void updateSessionTasks(GSession curSession, GVector<Object> newTasks)
    {
        if (!isStarted()) return;

        // Tasks can be replaced only in state 1. Each element of newTasks is cast to GTask, so any
        // other type throws ClassCastException. The local list is replaced and listeners are told
        // at once, before the server replies.
        if (1 == curSession.getState())
        {
            //  Update session's tasks.
            GVector<GTask> tasks = new GVector<GTask>();
            for (Object newTask : newTasks)
            {
                tasks.addElement((GTask)newTask);
            }
            GSessionPrivate sessionPrivate = (GSessionPrivate)curSession;
            sessionPrivate.setTasks(tasks);

            //  Update session on API.
            _trackingManager.getRequestManager().invokeCall(new SessionTasksUpdateCall(curSession, new SessionTasksUpdateTask(Helpers.wrapThis(this))));

            //  Notify observers of change.
            sessionsChanged();
        }
    }

    @Override public boolean addListener(GListener eventListener)
    {
        // Listener calls go to _commonSource, which exists only between start and stop.
        return _commonSource.addListener(eventListener);
    }

    @Override public boolean removeListener(GListener eventListener)
    {
        return _commonSource.removeListener(eventListener);
    }

    @Override public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    @Override public void eventsOccurred(GSource src, int listener_id, int flags, Object extra1, Object extra2)
    {
        // _commonSource was created in start with the tracking manager's handler.
        _commonSource.eventsOccurred(src, listener_id, flags, extra1, extra2);
    }

    private void syncSessions()
    {
        // Full load for the agent with completeMissing true and neither started nor completed
        // callbacks.
        _trackingManager.getRequestManager().invokeCall(new SessionListCall(_agent, false, new SessionListTask(Helpers.wrapThis(this), true, false, false)));
    }

    private void syncSession(final long sessionId, final boolean callStarted, final boolean callCompleted)
    {
        //  Call for specific session details.
        GVector<Long> params = new GVector<Long>(1);
        params.addElement(sessionId);
        // Reloads one session by id with completeMissing false, so no other session is reported
        // completed; the flags let callbacks fire only when the reloaded state confirms start or
        // completion.
        _trackingManager.getRequestManager().invokeCall(new SessionListCall(params, _agent, true, new SessionListTask(Helpers.wrapThis(this), false, callStarted, callCompleted)));
    }

    private void updateSessionsIndex(GArray<GSession> sessions)
    {
        //  Update index for looking up session by ID.
        _sessionsIndex.clear();
        int count = sessions.length();
        for (int i = 0; i < count; ++i)
        {
            GSession session = sessions.at(i);
            _sessionsIndex.put(session.getId(), session);
        }
    }

    /**
     * Each raw task is swapped for the task manager's instance with the same id when one exists,
     * otherwise kept; order and count are unchanged.
     */
    private GVector<GTask> lookUpTasks(GArray<GTask> tasks)
    {
        GVector<GTask> sessionTasks = new GVector<GTask>();
        for (GTask rawTask : tasks)
        {
            GTask task = (GTask)_trackingManager.getTaskManager().findTaskById(rawTask.getId());
            if (task != null)
            {
                sessionTasks.addElement(task);
            }
            else
            {
                sessionTasks.addElement(rawTask);
            }
        }
        return sessionTasks;
    }

    //  EVENT MANAGEMENT.

    public void sessionsChanged()
    {
        // All session events share listener id 4; the flags 1, 2, 4, 8 and 16 used by these
        // methods are separate bits for changed, started, failed to start, completed and failed to
        // complete, with the session and any error message as extras.
        eventsOccurred(Helpers.wrapThis(this), 4, 1, null, null);
    }

    public void sessionStarted(GSession session)
    {
        eventsOccurred(Helpers.wrapThis(this), 4, 2, session, null);
    }

    public void sessionFailedToStart(GSession session, String errorMsg)
    {
        eventsOccurred(Helpers.wrapThis(this), 4, 4, session, errorMsg);
    }

    public void sessionCompleted(GSession session)
    {
        eventsOccurred(Helpers.wrapThis(this), 4, 8, session, null);
    }

    public void sessionFailedToComplete(GSession session, String errorMsg)
    {
        eventsOccurred(Helpers.wrapThis(this), 4, 16, session, errorMsg);
    }

    //  EVENT HANDLING.

    //  The session list call has completed; merge the loaded sessions and report changes.
    protected void sessionsLoadedHandler(GVector<GSession> loadedSessions,
                                         final boolean completeMissing,
                                         final boolean callStarted,
                                         final boolean callCompleted)
    {
        //  Update task objects.
        GVector<GTask> allTasks = new GVector<GTask>();
        // Every loaded task goes to the task manager before the merge, and mergeSessions then
        // resolves each session's tasks through the task manager's lookup.
        for (GSession session : loadedSessions)
        {
            for (GTask task : session.getTasks())
            {
                allTasks.addElement(task);
            }
        }
        _trackingManager.getTaskManagerPrivate().replaceTasks(allTasks);

        //  Instances already held, looked up before the merge drops completed ones from the index.
        GVector<GSession> heldSessions = new GVector<GSession>();
        // heldSessions has one entry per loaded session at the same index, using the loaded object
        // when nothing is held.
        for (GSession session : loadedSessions)
        {
            GSession held = _sessionsIndex.get(session.getId());
            heldSessions.addElement((held != null) ? held : session);
        }

        //  Merge the loaded sessions into the session list.
        mergeSessions(loadedSessions, completeMissing);

        //  Fire started or completed callback.
        for (int i = 0; i < loadedSessions.length(); ++i)
        {
            final GSession session = loadedSessions.at(i);
            final GSessionPrivate sessionPrivate = (GSessionPrivate)heldSessions.at(i);
            // Callbacks fire only when the reloaded state confirms the change, and the held
            // instance takes that state.
            if (callStarted && 3 == session.getState())
            {
                sessionPrivate.setState(3);
                sessionStarted(sessionPrivate);
            }
            else if (callCompleted && 5 == session.getState())
            {
                sessionPrivate.setState(5);
                sessionCompleted(sessionPrivate);
            }
        }

        //  Notify observers of change.
        sessionsChanged();

        //  Handle queue.
        sessionLoadCompleted();
    }

    //  The session list call has failed; release the refresh state.
    protected void sessionListFailedToLoad(String errorMsg)
    {
        // A failed load still releases _refreshing and runs any queued refresh, so later refreshes
        // are not blocked.
        sessionLoadCompleted();
    }

    /**
     * Runs at the end of every list load, whether started by refresh or syncSession; at most one
     * queued refresh runs per completion.
     */
    private void sessionLoadCompleted()
    {
        _refreshing = false;
        if (_refreshAgain)
        {
            _refreshAgain = false;
            refresh();
        }
    }

    private void mergeSessions(GVector<GSession> loadedSessions, boolean completeMissing)
    {
        //  Create list to hold new sessions.
        final GVector<GSession> newSessions = new GVector<GSession>();
        // The old entries are copied because _sessions is replaced below and they are needed to
        // find sessions that disappeared.
        final GVector<GSession> oldSessions = new GVector<GSession>(_sessions);

        //  Completed sessions are filtered out of the session list.
        for (GSession srcSession : loadedSessions)
        {
            // After the merge the list holds exactly the loaded sessions not in state 5, in loaded
            // order; sessions absent from loadedSessions are not kept.
            if (5 != srcSession.getState())
            {
                //  Look up proper task objects.
                GVector<GTask> sessionTasks = lookUpTasks(srcSession.getTasks());

                //  See if we have an existing (unique) instance of this session. If so, we
                //  will merge the new info into the existing object. We don't want to lose
                //  existing references, such as an associated operation, for example.
                GSession destSession = _sessionsIndex.get(srcSession.getId());
                // A held instance takes the loaded fields and resolved tasks; an unknown id adds
                // the loaded object itself.
                if (destSession != null)
                {
                    GSessionPrivate destSessionPrivate = (GSessionPrivate)destSession;
                    destSessionPrivate.merge(srcSession);
                    destSessionPrivate.setTasks(sessionTasks);
                    newSessions.addElement(destSession);
                }
                else
                {
                    //  Set tasks in new session and add.
                    GSessionPrivate srcSessionPrivate = (GSessionPrivate)srcSession;
                    srcSessionPrivate.setTasks(sessionTasks);
                    newSessions.addElement(srcSession);
                }
            }
        }

        //  Save new sessions.
        _sessions = newSessions;
        // The index is rebuilt right after the assignment so containsKey below reflects the new
        // list.
        updateSessionsIndex(_sessions);

        //  Report old sessions missing from the new list as completed.
        if (completeMissing)
        {
            for (GSession oldSession : oldSessions)
            {
                // Example: the old list has ids 7 and 9 and the load returns only 9; id 7 is
                // missing, so it is cleared if current and reported completed, with its state left
                // as it was.
                if (!_sessionsIndex.containsKey(oldSession.getId()))
                {
                    if (oldSession == _currentSession)
                    {
                        setCurrentSession(null);
                    }
                    sessionCompleted(oldSession);
                }
            }
        }

        //  Update session tickets now that list has been updated.
        SessionTickets.sync(_trackingManager);
    }

    //  The session start call has succeeded.
    protected void sessionStartedHandler(GSession session)
    {
        // The object returned by the start call is set to state 3 and merged alone with
        // completeMissing false; sessionStarted then reports that same returned object.
        GVector<GSession> loadedSessions = new GVector<GSession>();
        ((GSessionPrivate)session).setState(3);
        loadedSessions.addElement(session);
        mergeSessions(loadedSessions, false);
        sessionStarted(session);

        sessionsChanged();
    }

    //  The session start call has failed.
    protected void sessionFailedToStartHandler(GSession session, String errorMsg)
    {
        ((GSessionPrivate)session).setState(1);
        // Restoring state 1 lets startSession be called again for this session.
        sessionFailedToStart(session, errorMsg);

        // The server state may differ from the local rollback to state 1, so the session is
        // reloaded. Passing true fires started if the reloaded session is in state 3.
        syncSession(session.getId(), true, false);
    }

    //  The session complete call has succeeded.
    protected void sessionCompletedHandler(GSession session)
    {
        ((GSessionPrivate)session).setState(5);
        // The returned object is removed from _sessions, then reported completed and the list
        // reported changed.
        _sessions.removeElement(session);
        sessionCompleted(session);

        sessionsChanged();
    }

    //  The session complete call has failed.
    protected void sessionFailedToCompleteHandler(GSession session, String errorMsg)
    {
        ((GSessionPrivate)session).setState(3);
        // Restoring state 3 lets completeSession be retried.
        sessionFailedToComplete(session, errorMsg);

        // Reloading with callCompleted set fires completed if the reloaded session is in state 5.
        syncSession(session.getId(), false, true);
    }

    //  The session update call has succeeded.
    protected void sessionTasksUpdatedHandler(GSession session)
    {
    }

    //  The session update call has failed.
    protected void failedToUpdatedSessionTasksHandler(GSession session)
    {
    }

    //  member variables.
    private GTrackingManagerPrivate _trackingManager;
    private GAgent _agent;

    private GStageManagerPrivate _stageManager;

    private GSource _commonSource;
    private GVector<GSession> _sessions;
    private GHashtable<Long, GSession> _sessionsIndex;
    private GSession _currentSession;

    /**
     * _started gates the public operations; _refreshing is set while a refresh load is
     * outstanding; _refreshAgain records a refresh asked for in the meantime.
     */
    private boolean _started;
    private boolean _refreshing;
    private boolean _refreshAgain;

    //  Used to track completeSession() calls to the Briroto API.
    private class SessionCompleteTask extends ApiCall.ApiListenerBase
    {
        public SessionCompleteTask(SessionManager sessionManager, GSession session)
        {
            _trackingManager = sessionManager._trackingManager;
            _sessionManager = sessionManager;
            _session = session;
        }

        @Override public void complete(Object result, Object extra)
        {
            GSessionPrivate session = (GSessionPrivate)result;
            // A null result calls no handler, so the session stays in state 4.
            if (result != null)
            {
                _sessionManager.sessionCompletedHandler(session);
            }
        }

        @Override public void failed(String errorMsg)
        {
            // Failure reports the session given at construction, not a reply object.
            _sessionManager.sessionFailedToCompleteHandler(_session, errorMsg);
        }

        private SessionManager _sessionManager;
        private GSession _session;
    }

    //  Used to track startSession() calls to the Briroto API.
    private class SessionStartTask extends ApiCall.ApiListenerBase
    {
        public SessionStartTask(SessionManager sessionManager, GSession session)
        {
            _trackingManager = sessionManager._trackingManager;
            _sessionManager = sessionManager;
            _session = session;
        }

        @Override public void complete(Object result, Object extra)
        {
            GSessionPrivate session = (GSessionPrivate)result;
            // A null result calls no handler, so the session stays in state 2.
            if (result != null)
            {
                _sessionManager.sessionStartedHandler(session);
            }
        }

        @Override public void failed(String errorMsg)
        {
            // Failure reports the session given at construction.
            _sessionManager.sessionFailedToStartHandler(_session, errorMsg);
        }

        private SessionManager _sessionManager;
        private GSession _session;
    }

    //  Used to track session list calls to the Briroto API.
    private class SessionListTask extends ApiCall.ApiListenerBase
    {
        public SessionListTask(SessionManager sessionManager, boolean completeMissing,
                               boolean callStarted, boolean callCompleted)
        {
            _trackingManager = sessionManager._trackingManager;
            _sessionManager = sessionManager;
            _completeMissing = completeMissing;
            _callStarted = callStarted;
            _callCompleted = callCompleted;
        }

        @Override public void complete(Object result, Object extra)
        {
            GVector<GSession> sessions = (GVector<GSession>)result;
            // The result is cast unchecked to a session vector; the flags fixed by the caller
            // decide whether missing sessions are completed and which callbacks may fire.
            _sessionManager.sessionsLoadedHandler(sessions, _completeMissing, _callStarted, _callCompleted);
        }

        @Override public void failed(String errorMsg)
        {
            _sessionManager.sessionListFailedToLoad(errorMsg);
        }

        private SessionManager _sessionManager;
        private boolean _completeMissing;
        private boolean _callStarted;
        private boolean _callCompleted;
    }

    //  Used to track updateSessionTasks() calls to the Briroto API.
    private class SessionTasksUpdateTask extends ApiCall.ApiListenerBase
    {
        public SessionTasksUpdateTask(SessionManager sessionManager)
        {
            _trackingManager = sessionManager._trackingManager;
            _sessionManager = sessionManager;
        }

        @Override public void complete(Object result, Object extra)
        {
            // SessionTasksUpdateCall completes with a null result, so for that call the handler is
            // skipped.
            GSessionPrivate session = (GSessionPrivate)result;
            if (result != null)
            {
                _sessionManager.sessionTasksUpdatedHandler(session);
            }
        }

        @Override public void failed(String errorMsg)
        {
            _sessionManager.failedToUpdatedSessionTasksHandler(_session);
        }

        private SessionManager _sessionManager;
        private GSession _session;
    }
}
