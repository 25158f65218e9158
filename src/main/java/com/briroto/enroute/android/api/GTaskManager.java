package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Task and operation results are also reported through TASKS_* events.
 */
public interface GTaskManager extends GSource
{
    /**
     * The boolean result is separate from the TASKS_OPERATION_COMPLETED and
     * TASKS_OPERATION_COMPLETION_FAILED events.
     */
    public boolean completeOperation(GOperation operation);

    public GOperation findOperationByTicket(GTicket ticket);

    public GTask findTaskById(long id);

    /**
     * Returns a read-only array of all active operations for this org.
     *
     */
    public GArray<GOperation> getActiveOperations();

    /**
     * Returns a read-only array of pending tasks for this org.
     *
     */
    public GArray<GTask> getPendingTasks();

    /**
     * Returns a read-only array of tasks for this org.
     *
     */
    public GArray<GTask> getTasks();

    public void refresh();

    /**
     * The phase is a string; the PHASE_PROPERTY_* methods give the standard values.
     */
    public boolean setOperationPhase(GOperation operation, String phase);

    public boolean startTask(GTask task);

    /**
     * Overload with flags; the meaning of the flag values is not defined here.
     */
    public boolean startTask(GTask task, int flags);
}
