package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Ids are longs; getState() returns SESSION_STATE_* values and getCompletionReason() returns
 * SESSIONS_COMPLETED_* values.
 */
public interface GSession extends GCommon
{
    /**
     * Returns the associated agent ID.
     *
     */
    public long getAgentId();

    /**
     * Returns the reason a session was completed, if a reason was given.
     *
     */
    public int getCompletionReason();

    /**
     * Returns the session's creation time.
     *
     */
    public long getCreatedTime();

    /**
     * Returns the session description.
     *
     */
    public String getDescription();

    /**
     * Returns the session's unique identifier.
     *
     */
    public long getId();

    /**
     * Returns the associated operation.
     *
     */
    public GOperation getOperation();

    /**
     * Returns the associated operation ID.
     *
     */
    public long getOperationId();

    /**
     * Returns the organization ID associated with the session.
     *
     */
    public long getOrgId();

    /**
     * Returns the session's start time.
     *
     */
    public long getStartTime();

    /**
     * Returns the session's current state.
     *
     */
    public int getState();

    /**
     * Returns the collection of tasks for this session.
     *
     */
    public GArray<GTask> getTasks();
}
