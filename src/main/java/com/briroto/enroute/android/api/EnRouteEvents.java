package com.briroto.enroute.android.api;

///////////////////////////////////////////////////////////////////
//
//  EnRouteEvents class
//
///////////////////////////////////////////////////////////////////
public class EnRouteEvents
{
    /**
     * ActiveAgentsManager event details
     *
     */
    public final static int ACTIVE_AGENTS_AGENT_LIST_CHANGED = 1;

    /**
     * ActiveAgentsManager event details
     *
     */
    public final static int ACTIVE_AGENTS_AGENT_REGISTERED = 2;

    /**
     * AgentManager event details
     *
     */
    public final static int AGENTS_AGENT_CREATED = 2;

    /**
     * AgentManager event details
     *
     */
    public final static int AGENTS_AGENT_CREATION_FAILED = 4;

    /**
     * AgentManager event details
     *
     */
    public final static int AGENTS_AGENT_LIST_CHANGED = 1;

    /**
     * AgentManager event details
     *
     */
    public final static int AGENTS_AGENT_UPDATED = 8;

    /**
     * AgentManager event details
     *
     */
    public final static int AGENTS_AGENT_UPDATE_FAILED = 16;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_AUTHENTICATION_NEEDED = 64;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_LOGGED_OUT = 2;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_LOGIN_COMPLETED = 1;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_SHOW_NOTIFICATION = 32;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_STARTED = 4;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_STOPPED = 8;

    /**
     * EnRouteManager event types
     *
     */
    public final static int ENROUTE_MANAGER_SYNCED = 16;

    /**
     * EtaPlanner event details
     *
     */
    public final static int ETA_PLANNER_ETAS_UPDATED = 1;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_ACTIVE_AGENTS = 6;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_AGENTS = 3;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_ENROUTE_MANAGER = 1;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_ETA_PLANNER = 7;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_SESSIONS = 4;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_STAGE_MANAGER = 5;

    /**
     * Listener source types
     *
     */
    public final static int LISTENER_TASKS = 2;

    /**
     * Session completion reasons
     *
     */
    public final static int SESSIONS_COMPLETED_GEOFENCE = 1;

    /**
     * Session completion reasons
     *
     */
    public final static int SESSIONS_COMPLETED_UNKOWN = 0;

    /**
     * Session completion reasons
     *
     */
    public final static int SESSIONS_COMPLETED_USER_ACTION = 2;

    /**
     * SessionManager event types
     *
     */
    public final static int SESSIONS_SESSION_COMPLETED = 8;

    /**
     * SessionManager event types
     *
     */
    public final static int SESSIONS_SESSION_COMPLETION_FAILED = 16;

    /**
     * SessionManager event types
     *
     */
    public final static int SESSIONS_SESSION_LIST_CHANGED = 1;

    /**
     * SessionManager event types
     *
     */
    public final static int SESSIONS_SESSION_STARTED = 2;

    /**
     * SessionManager event types
     *
     */
    public final static int SESSIONS_SESSION_START_FAILED = 4;

    /**
     * StageManager event details
     *
     */
    public final static int STAGE_MANAGER_CURRENT_SESSION_CHANGED = 8;

    /**
     * StageManager event details
     *
     */
    public final static int STAGE_MANAGER_STAGE_INDEX_CHANGED = 2;

    /**
     * StageManager event details
     *
     */
    public final static int STAGE_MANAGER_TASKS_CHANGED = 1;

    /**
     * StageManager event details
     *
     */
    public final static int STAGE_MANAGER_TASK_INDEX_CHANGED = 4;

    /**
     * TaskManager event details
     *
     */
    public final static int TASKS_OPERATION_COMPLETED = 8;

    /**
     * TaskManager event details
     *
     */
    public final static int TASKS_OPERATION_COMPLETION_FAILED = 16;

    /**
     * TaskManager event details
     *
     */
    public final static int TASKS_TASK_LIST_CHANGED = 1;

    /**
     * TaskManager event details
     *
     */
    public final static int TASKS_TASK_STARTED = 2;

    /**
     * TaskManager event details
     *
     */
    public final static int TASKS_TASK_START_FAILED = 4;
}
