package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Results of start and complete calls arrive as SESSIONS_* events.
 */
public interface GSessionManager extends GSource
{
    /**
     * Lets callers check for active sessions without walking getSessions().
     */
    public boolean anyActiveSessions();

    /**
     * Completes the specified session with the given completion reason.
     *
     */
    public void completeSession(GSession session, int completion_reason);

    /**
     * Finds by the id that GSession.getId() returns.
     */
    public GSession findSessionById(long id);

    /**
     * The current session is the one set through setCurrentSession.
     */
    public GSession getCurrentSession();

    public GSession getRecommendedSession();

    /**
     * Returns the collection of user sessions.
     *
     */
    public GArray<GSession> getSessions();

    /**
     * The stage manager is reached through this manager, not directly from GEnRouteManager.
     */
    public GStageManager getStageManager();

    public boolean isStarted();

    public void refresh();

    public void setCurrentSession(GSession session);

    /**
     * Starts the specified session.
     *
     */
    public void startSession(GSession session);

    /**
     * Takes an untyped vector, so the element types are not checked when compiling.
     */
    public void updateSessionTasks(GSession session, GVector<Object> task_vector);
}
