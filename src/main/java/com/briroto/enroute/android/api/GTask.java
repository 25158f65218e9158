package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * getState() returns TASK_STATE_* values from EnRouteConstants.
 */
public interface GTask extends GCommon
{
    /**
     * Returns the task's activity description.
     *
     */
    public String getDescription();

    /**
     * Returns the due time for the task.
     *
     */
    public long getDueTime();

    /**
     * The id used by GTaskManager.findTaskById.
     */
    public long getId();

    /**
     * Metadata is an array of primitives, the same type GOperation.applyTicketMetadata takes.
     */
    public GArray<GPrimitive> getMetadata();

    /**
     * Returns the associated operation.
     *
     */
    public GOperation getOperation();

    /**
     * Returns the task's current state.
     *
     */
    public int getState();

    /**
     * Returns the associated ticket.
     *
     */
    public GTicket getTicket();
}
