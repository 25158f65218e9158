/*
 * Keeps the agent's task list in memory, indexed by ID, and moves each task through start and
 * completion by queuing server calls whose listeners report back into the manager's handler
 * methods. start must run first: it builds the comparators and the phase ranking. Until it sets
 * the started flag, the refresh, start, phase, completion and list-replacement methods return
 * false or do nothing. A refresh loads the full list from the server, and replaceTasks merges it
 * into the existing task objects, completing locally the operations of tasks the server no longer
 * lists. Changes go to listeners as events of listener type 2, each kind with its own mask bit: 1
 * list changed, 2 started, 4 failed to start, 8 completed, 16 failed to complete.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;

class TaskManager implements GTaskManagerPrivate {

    private static class TaskComparator implements GTaskComparator {

        public TaskComparator() {
        }

        @Override
        public int compare(GTask o1, GTask o2) {
            // Orders tasks by due time, earliest first; it compares the values rather than
            // subtracting them, so large due-time differences cannot overflow the int result.
            long due1 = o1.getDueTime();
            long due2 = o2.getDueTime();
            if (due1 == due2) {
                return 0;
            }
            return due1 < due2 ? -1 : 1;
        }
    }

    private interface GTaskComparator extends Comparator<GTask> {

    }

    private static class OperationComparator implements GOperationComparator {

        private GPrimitive _ordering;

        public OperationComparator(GPrimitive ordering) {
            _ordering = ordering;
        }

        @Override
        public int compare(GOperation left, GOperation right) {
            // Ranks operations by the phase ordering built in start, higher rank first: comparing
            // an operation in the live phase (3) with one in the pre phase (1) gives 1 - 3 = -2,
            // so the live one sorts ahead.
            long leftOrder = _ordering.getLong(left.getTicketPhase());
            long rightOrder = _ordering.getLong(right.getTicketPhase());
            return (int)(rightOrder - leftOrder);
        }
    }

    private interface GOperationComparator extends Comparator<GOperation> {

    }

    public TaskManager() {
    }

    @Override
    public boolean start(GEnRouteManager trackingManager) {
        // The manager passed in must implement the private tracking interface, or this cast
        // throws.
        _trackingManager = (GTrackingManagerPrivate)trackingManager;
        _commonSource = new CommonSource(StaticStrings.str("TaskManager"), _trackingManager.getHandler());
        _taskComparator = new TaskComparator();
        // The collections are created when the field is initialized, but stop sets them to null,
        // so a restart rebuilds them here; when they are not null, any tasks already held are
        // kept.
        if (_tasks == null) {
            _tasks = new GVector<GTask>();
        }
        if (_tasksIndex == null) {
            _tasksIndex = new GHashtable<Long, GTask>();
        }

        // Rig up the phase ordering object.
        GPrimitive ordering = CoreFactory.createPrimitive(2);
        // Ranks the phases 1 to 5 from pre to feedback; getActiveOperations sorts by these ranks.
        ordering.put(EnRouteConstants.PHASE_PROPERTY_PRE(), 1L);
        ordering.put(EnRouteConstants.PHASE_PROPERTY_ETA(), 2L);
        ordering.put(EnRouteConstants.PHASE_PROPERTY_LIVE(), 3L);
        ordering.put(EnRouteConstants.PHASE_PROPERTY_ARRIVED(), 4L);
        ordering.put(EnRouteConstants.PHASE_PROPERTY_FEEDBACK(), 5L);
        _operationComparator = new OperationComparator(ordering);

        // The flag is set only after the comparators and collections exist, because the guarded
        // methods use them once isStarted is true.
        _started = true;
        return true;
    }

    @Override
    public void stop() {
        // After stop, _tasks and _tasksIndex are null until start rebuilds them.
        _tasks.removeAllElements();
        // The vector is emptied before the reference is dropped, so a caller still holding the
        // array from getTasks sees no tasks.
        _tasks = null;

        _tasksIndex.clear();
        _tasksIndex = null;

        _started = false;

        _operationComparator = null;
        _taskComparator = null;
        _trackingManager = null;
        _commonSource = null;
    }

    @Override
    public void refresh() {
        if (_started) {
            // Coalesces overlapping requests: while a load is in flight, further calls only set
            // _refreshAgain, and agentTasksLoadCompleted runs exactly one more refresh when the
            // load ends, however many calls arrived meanwhile.
            if (_refreshing) {
                _refreshAgain = true;
            } else {
                _refreshing = true;
                // Refreshes the Briroto side first, then queues the task list load; its completion
                // or failure clears _refreshing.
                _trackingManager.refreshBriroto();
                loadTasks();
            }
        }
    }

    @Override
    public GArray<GTask> getTasks() {
        // Returns the live internal vector, not a copy: replaceTasks and removeTask change it in
        // place, and it is null between stop and the next start.
        return _tasks;
    }

    @Override
    public GArray<GTask> getPendingTasks() {
        // Build a new array with any pending tasks.
        GVector<GTask> tasks = new GVector<GTask>();
        // Pending means no operation is attached yet; the result is a fresh vector sorted by due
        // time, earliest first.
        if (_tasks != null) {
            for (GTask task : _tasks) {
                if (null == task.getOperation()) {
                    tasks.addElement(task);
                }
            }
        }
        tasks.sort(_taskComparator);
        return tasks;
    }

    @Override
    public GArray<GOperation> getActiveOperations() {
        GVector<GOperation> operations = new GVector<GOperation>();
        if (_tasks != null) {
            for (GTask task : _tasks) {
                // Retrieve operation and determine if it is active.
                GOperation operation = task.getOperation();
                // An operation counts as active when its state is not 3, the state set on
                // completion, and its ticket's state has any of the bits in 0x12; an operation
                // without a ticket is skipped.
                if ((null != operation) && (3 != operation.getState())) {
                    GTicket ticket = operation.getTicket();
                    if ((null != ticket) && (0 != (ticket.getState() & 0x12))) {
                        operations.addElement(operation);
                    }
                }
            }
            // Sorted by phase rank, later phases first.
            operations.sort(_operationComparator);
        }
        return operations;
    }

    @Override
    public GTask findTaskById(long id) {
        // Boxes the ID for the _tasksIndex lookup; the index is rebuilt after each list change, so
        // a lookup reflects the list as of the last rebuild.
        return findTaskById(Long.valueOf(id));
    }
    private GTask findTaskById(Long id) {
        return _tasksIndex.get(id);
    }

    @Override
    public GOperation findOperationByTicket(GTicket ticket) {
        if (ticket != null) {
            for (GTask task : _tasks) {
                GOperation operation = task.getOperation();
                // Matches tickets by reference identity in a linear scan; a null ticket returns
                // null without scanning.
                if ((null != operation) && (ticket == operation.getTicket())) {
                    return operation;
                }
            }
        }
        return null;
    }

    @Override
    public boolean startTask(GTask task) {
        if (!isStarted() || (_trackingManager.getOrganization() == null)) {
            return false;
        }
        // Uses the organization's default duration, cast to int; without a started manager or an
        // organization, it returns false and sends no call.
        return startTask(task, (int)_trackingManager.getOrganization().getConfig().getDefaultDuration());
    }

    @Override
    public boolean startTask(GTask task, int duration) {
        // Make sure it is safe.
        if (!isStarted() || (_trackingManager.getOrganization() == null) || (task == null) ||
            (task.getOperation() != null) || (1 != task.getState())) {
            return false;
        }

        // Update state.
        GTaskPrivate taskPriv = (GTaskPrivate)task;
        // Moving the task to state 2 before the call is queued makes a second startTask on the
        // same task fail the state-1 check until the server answers; StartTask then moves it to 3
        // or 4.
        taskPriv.setState(2);

        // Make the call.
        _trackingManager.getRequestManager().invokeCall(new TaskStartCall(taskPriv, duration,
            new StartTask(Helpers.wrapThis(this), taskPriv)));
        return true;
    }
    /**
     * On success the returned operation is attached before taskStartedHandler publishes the start,
     * so listeners see the task with its operation; on failure the task goes to
     * taskFailedToStartHandler.
     */
    private class StartTask extends ApiCall.ApiListenerBase {
        private GTaskPrivate _task;
        private TaskManager _taskManager;
        public StartTask(TaskManager manager, GTaskPrivate task) {
            _trackingManager = manager._trackingManager;
            _taskManager = manager;
            _task = task;
        }
        @Override
        public void complete(Object result, Object optional) {
            GOperation operation = (GOperation)result;
            _task.setOperation(operation);
            _taskManager.taskStartedHandler(_task);
        }
        @Override
        public void failed(String error) {
            _taskManager.taskFailedToStartHandler(_task, error);
        }
    }

    @Override
    public boolean setOperationPhase(GOperation operation, String phase) {
        // Make sure it is safe.
        if (!isStarted() || (_trackingManager.getOrganization() == null) || (operation == null) || (phase == null)) {
            return false;
        }

        // Obtain the operation as a private type.
        GOperationPrivate operationPriv = (GOperationPrivate)operation;

        // Update the ticket phase locally before sending the call.
        operationPriv.setTicketPhase(phase, _trackingManager.getOrganization().getConfig());

        // Send the call.
        _trackingManager.getRequestManager().invokeCall(new OperationPhaseCall(operation, phase, new ApiCall.ApiListener(_trackingManager)));

        // Send a change event.
        ticketPhaseChanged(operation.getTicket());
        // Returns true once the call is queued; nothing here waits for or inspects the server's
        // response to the phase change.
        return true;
    }

    @Override
    public boolean completeOperation(GOperation operation) {
        // The public form always pushes the completion to the server.
        return completeOperation(operation, true);
    }
    private boolean completeOperation(GOperation operation, boolean pushToServer) {
        // Make sure it is safe.
        if (!isStarted() || (operation == null) || (1 != operation.getState())) {
            return false;
        }

        // Update state.
        GOperationPrivate operationPriv = (GOperationPrivate)operation;
        // With a push, state 2 marks the completion as pending until CompleteTask moves it to 3 or
        // 4. Without one, as used by replaceTasks for tasks the server dropped, the operation goes
        // straight to 3 and the completed event fires with no call. In both cases a repeat call
        // returns false, because the state is no longer 1.
        operationPriv.setState(pushToServer ? 2 : 3);

        // Make the call.
        if (pushToServer) {
            _trackingManager.getRequestManager().invokeCall(new OperationCompleteCall(operationPriv,
                new CompleteTask(Helpers.wrapThis(this), operationPriv)));
        } else {
            operationCompleted(operation);
        }
        return true;
    }
    private class CompleteTask extends ApiCall.ApiListenerBase {
        private GOperationPrivate _operation;
        private TaskManager _taskManager;
        public CompleteTask(TaskManager manager, GOperationPrivate operation) {
            _trackingManager = manager._trackingManager;
            _taskManager = manager;
            _operation = operation;
        }
        @Override
        public void complete(Object result, Object optional) {
            // Success passes on the operation object returned by the call; failure reports the
            // operation stored when the call was made.
            GOperationPrivate operation = (GOperationPrivate)result;
            _taskManager.operationCompletedHandler(operation);
        }
        @Override
        public void failed(String error) {
            _taskManager.operationFailedToCompleteHandler(_operation, error);
        }
    }

    /**
     * Handling of task start response.
     */
    protected void taskStartedHandler(GTaskPrivate task) {
        // Marks the task started (state 3), notifies listeners, then asks for a delayed Briroto
        // refresh.
        task.setState(3);
        taskStarted(task);
        _trackingManager.brirotoRefreshDelayed();
    }

    /**
     * Handling of task failure to start.
     */
    protected void taskFailedToStartHandler(GTaskPrivate task, String error) {
        // State 4 marks a failed start; the tracking manager's refresh then runs right away, not
        // the delayed one used on success.
        task.setState(4);
        taskFailedToStart(task, error);
        _trackingManager.refresh();
    }

    /**
     * Handling of task completion response.
     */
    protected void operationCompletedHandler(GOperationPrivate operation) {
        // Null the ticket reference.
        operation.setTicket(null);

        // Change the state.
        operation.setState(3);
        // The ticket link is already cleared here, so findOperationByTicket can no longer return
        // this operation when later ticket events arrive.
        operationCompleted(operation);

        // Remove the task.
        GTask task = findTaskById(operation.getTaskId());
        // The task is found by the operation's task ID; if a list reload has already dropped the
        // task, nothing is removed.
        if (task != null) {
            removeTask(task);
        }

        // Trigger a Briroto refresh scheduled in the near future.
        _trackingManager.brirotoRefreshDelayed();
    }

    /**
     * Handling of operation failure to complete.
     */
    protected void operationFailedToCompleteHandler(GOperationPrivate operation, String error) {
        operation.setState(4);
        operationFailedToComplete(operation, error);
        _trackingManager.refresh();
    }

    @Override
    public void loadTasks() {
        if (isStarted()) {
            // The static TasksListTask listener sends the result to agentTasksLoaded and an error
            // to agentTasksFailedToLoad; both paths end in agentTasksLoadCompleted, which clears
            // the refresh flag.
            _trackingManager.getRequestManager().invokeCall(new TaskListCall(new TasksListTask(Helpers.wrapThis(this))));
        }
    }
    private static class TasksListTask extends ApiCall.ApiListenerBase {
        private TaskManager _taskManager;
        public TasksListTask(TaskManager manager) {
            _trackingManager = manager._trackingManager;
            _taskManager = manager;
        }
        @Override
        public void complete(Object result, Object optional) {
            _taskManager.agentTasksLoaded((GArray)result);
        }
        @Override
        public void failed(String error) {
            _taskManager.agentTasksFailedToLoad(error);
        }
    }

    protected void agentTasksLoaded(GArray<GTask> tasks) {
        // Compares the old list with the new one before replacing it, and asks the diagnostics
        // collector to check location state only on the change from no task in state 3 to at least
        // one; later loads that still contain a started task do not repeat the check.
        if (!anyActiveTasks(_tasks) && anyActiveTasks(tasks)) {
            GDiagnosticsCollectorPrivate collector = (GDiagnosticsCollectorPrivate)_trackingManager.getDiagnosticsCollector();
            collector.checkLocationState();
        }
        replaceTasks(tasks);
        agentTasksLoadCompleted();
    }

    protected void agentTasksFailedToLoad(String error) {
        // A failed load still ends the refresh cycle; otherwise _refreshing would stay true and
        // every later refresh would only set _refreshAgain.
        agentTasksLoadCompleted();
    }

    protected void agentTasksLoadCompleted() {
        _refreshing = false;
        if (_refreshAgain) {
            // Cleared before refresh runs, so the follow-up load can itself schedule at most one
            // more; refresh sets _refreshing again.
            _refreshAgain = false;
            refresh();
        }
    }

    private boolean anyActiveTasks(GArray<GTask> tasks) {
        for (GTask task : tasks) {
            if (3 == task.getState()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replaceTasks(GArray<GTask> tasks) {
        if (isStarted()) {
            // Make a copy of the current task set.
            GHashtable<Long, GTask> removals = new GHashtable<Long, GTask>();
            // Every current task starts as a removal candidate; each one matched by ID in the new
            // list is taken off.
            for (GTask task : _tasks) {
                removals.put(task.getId(), task);
            }

            // Build the updated list of tasks. Where a task with the same ID already exists,
            // the new state is merged into the existing object and that object is kept.
            GVector<GTask> filteredTasks = new GVector<GTask>();
            GVector<GTask> newlyStartedTasks = new GVector<GTask>();
            for (GTask newTask : tasks) {
                // Check for an existing task object with this ID.
                GTask currTask = findTaskById(newTask.getId());
                // The index is rebuilt only after this loop, so here it still maps IDs to the old
                // list; a task that is new in this load is never found, even if its ID repeats
                // within the same list.
                if (currTask != null) {
                    // Pull this task out of the removal list since it is being used.
                    removals.remove(currTask.getId());
                    int oldState = currTask.getState();
                    ((GTaskPrivate)currTask).merge(newTask);
                    filteredTasks.addElement(currTask);
                    // The old state is read before merge overwrites it. Current state 1 with
                    // incoming state 3 queues a started event. A move from 2 to 3, where a local
                    // start is in flight, queues nothing, because taskStartedHandler announces it
                    // when the response arrives.
                    if ((1 == oldState) && (3 == newTask.getState())) {
                        newlyStartedTasks.addElement(currTask);
                    }
                } else {
                    filteredTasks.addElement(newTask);
                }
            }

            // Replace current list with our updated, filtered list.
            _tasks.removeAllElements();
            // The vector is refilled in place instead of being replaced, so an array returned
            // earlier by getTasks shows the new contents.
            for (GTask newTask : filteredTasks) {
                _tasks.addElement(newTask);
            }

            // Notify listeners of newly started tasks once _tasks is up to date.
            for (GTask task : newlyStartedTasks) {
                taskStarted(task);
            }

            // Complete the operations of tasks that are no longer in the list,
            // without pushing the completion to the server.
            for (Enumeration<Long> ids = removals.keys(); ids.hasMoreElements(); ) {
                // Example: current IDs 1, 2, 3 and incoming IDs 2, 3, 4 leave only 1 here; if task
                // 1 has an operation in state 1, that operation is set to 3 and a completed event
                // fires, with no server call.
                Long id = ids.nextElement();
                GTask task = removals.get(id);
                GOperation operation = task.getOperation();
                if (null != operation) {
                    completeOperation(operation, false);
                }
            }

            // The index is rebuilt before the ticket sync and the change event, so both see the
            // new list by ID.
            updateTasksIndex(_tasks);
            // Re-sync operation tickets.
            OperationTickets.sync(_trackingManager, false);
            // Publish the change event.
            tasksChanged();
        }
    }
    /**
     * Merges tasks into the current list of tasks.
     * Existing tasks are kept, and tasks missing from the given list
     * do not get their operations completed.
     */
    public void mergeInTasks(GArray<GTask> tasks){
        // Unlike replaceTasks, removes nothing, completes no operation and raises no started
        // event; tasks with new IDs are appended at the end.
        if (isStarted()) {
            for (GTask newTask : tasks) {
                GTask currTask = findTaskById(newTask.getId());
                if (currTask != null) {
                    ((GTaskPrivate)currTask).merge(newTask);
                } else {
                    _tasks.addElement(newTask);
                }
            }
            updateTasksIndex(_tasks);
            // Re-sync operation tickets.
            OperationTickets.sync(_trackingManager, false);
            // Publish the change event.
            tasksChanged();
        }
    }
    /**
     * Removes a task from the current list.
     */
    private void removeTask(GTask task) {
        // Removes the task by object, then rebuilds the whole index and publishes a list change.
        _tasks.removeElement(task);
        updateTasksIndex(_tasks);
        tasksChanged();
    }

    /**
     * Updates the internal index by ID for the provided set of tasks.
     */
    private void updateTasksIndex(GArray<GTask> tasks) {
        // Rebuilds the index from scratch; if two tasks share an ID, the later one in the list
        // wins.
        _tasksIndex.clear();
        for (GTask task : tasks) {
            _tasksIndex.put(task.getId(), task);
        }
    }

    @Override
    public boolean isStarted() {
        return _started;
    }

    @Override
    public void spreadTasksChanged() {
        // Lets other components, such as the ticket listener, publish a list change through this
        // manager's event source.
        tasksChanged();
    }

    @Override
    public void ticketPhaseChanged(GTicket ticket) {
        // Retrigger the XoA update.
        _trackingManager.triggerXoAUpdate();
        tasksChanged();
    }

    private void tasksChanged() {
        eventsOccurred(Helpers.wrapThis(this), 2, 1, null, null);
    }

    private void taskStarted(GTask task) {
        eventsOccurred(Helpers.wrapThis(this), 2, 2, task, null);
    }

    private void taskFailedToStart(GTask task, String error) {
        eventsOccurred(Helpers.wrapThis(this), 2, 4, task, error);
    }

    private void operationCompleted(GOperation operation) {
        eventsOccurred(Helpers.wrapThis(this), 2, 8, operation, null);
    }

    private void operationFailedToComplete(GOperation operation, String error) {
        eventsOccurred(Helpers.wrapThis(this), 2, 16, operation, error);
    }

    @Override
    public boolean addListener(GListener eventListener) {
        return _commonSource.addListener(eventListener);
    }

    @Override
    public boolean removeListener(GListener eventListener) {
        return _commonSource.removeListener(eventListener);
    }

    @Override
    public GArray<GListener> getListeners() {
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int listenerType, int eventMask, Object param1, Object param2) {
        _commonSource.eventsOccurred(source, listenerType, eventMask, param1, param2);
    }

    private Comparator<GOperation> _operationComparator;
    private Comparator<GTask> _taskComparator;
    /**
     * Created here and again in start after stop has nulled them; after each list change
     * _tasksIndex mirrors _tasks by ID.
     */
    private GVector<GTask> _tasks = new GVector<GTask>();
    private GHashtable<Long, GTask> _tasksIndex = new GHashtable<Long, GTask>();
    private GTrackingManagerPrivate _trackingManager;
    private GSource _commonSource;
    private boolean _started = false;
    /**
     * _refreshing is true while a task list load is in flight; _refreshAgain records that refresh
     * was called during that load.
     */
    private boolean _refreshing = false;
    private boolean _refreshAgain = false;

}
