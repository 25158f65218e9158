/*
 * Builds a session from a server primitive. It reads ids, times, the description and an optional
 * operation, builds a task list sorted by rank, and derives a numeric state from the optional
 * completed flag. merge copies the state, description and operation fields from another session,
 * and setters let callers replace the state, tasks and completion reason later. The constructor
 * never sets the completion reason, so it stays 0 until setCompletionReason is called.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Comparator;
import java.util.Iterator;

/** @hide */
class Session implements GSessionPrivate {
    private long _id;
    private long _createdTime;
    private String _description;
    private GVector<GTask> _tasks;
    private long _startTime;
    private long _orgId;
    private long _agentId;
    private long _operationId;
    private GOperation _operation;
    private int _completionReason;
    private int _state;

    public Session(GPrimitive source) {
        _id = source.getLong(StaticStrings.str("_id"));
        _createdTime = source.getLong(StaticStrings.str("created_time"));
        _description = source.getString(StaticStrings.str("description"));
        // The tasks entry is read without a hasKey check, unlike operation and completed.
        _tasks = parseTasks(source.get(StaticStrings.str("tasks")));
        _startTime = source.getLong(StaticStrings.str("start_time"));
        _orgId = source.getLong(StaticStrings.str("org_id"));
        _agentId = source.getLong(StaticStrings.str("agent_id"));
        _operationId = source.getLong(StaticStrings.str("operation_id"));
        // An operation is built only when its key is present, so _operation otherwise stays null.
        if (source.hasKey(StaticStrings.str("operation"))) {
            _operation = new Operation(source.get(StaticStrings.str("operation")));
        }
        // No completed key gives state 1, completed true gives 5, and completed false gives 3.
        if (source.hasKey(StaticStrings.str("completed"))) {
            if (source.getBool(StaticStrings.str("completed"))) {
                _state = 5;
            }
            else {
                _state = 3;
            }
        }
        else {
            _state = 1;
        }
    }

    public long getId() {
        return _id;
    }

    public long getCreatedTime() {
        return _createdTime;
    }

    public String getDescription() {
        return _description;
    }

    public GArray<GTask> getTasks() {
        return _tasks;
    }

    public int getState() {
        return _state;
    }

    public long getStartTime() {
        return _startTime;
    }

    public long getOrgId() {
        return _orgId;
    }

    public long getAgentId() {
        return _agentId;
    }

    public long getOperationId() {
        return _operationId;
    }

    public GOperation getOperation() {
        return _operation;
    }

    public int getCompletionReason() {
        return _completionReason;
    }

    /**
     * Only state, description, operation id and operation come from source; id, times, tasks, org,
     * agent and completion reason are kept.
     */
    public void merge(GSession source) {
        _state = source.getState();
        _description = source.getDescription();
        _operationId = source.getOperationId();
        _operation = source.getOperation();
    }

    public void setState(int state) {
        _state = state;
    }

    public void setTasks(GVector<GTask> tasks) {
        _tasks = tasks;
    }

    /**
     * Each array entry holds a task object under "task" and a sort key under "rank". Entries are
     * wrapped as TaskRank, sorted ascending by rank, then unwrapped; for example, ranks 3, 1 and 2
     * yield the tasks in rank order 1, 2, 3. An empty array yields an empty vector.
     */
    private GVector<GTask> parseTasks(GPrimitive parent) {
        GVector<TaskRank> taskRanks = new GVector<TaskRank>();
        GArray<GPrimitive> payload = parent.getArray();
        for (int ii = 0, count = payload.length(); ii < count; ++ii) {
            GPrimitive next = payload.at(ii);
            GTask task = new Task(next.get(StaticStrings.str("task")));
            long rank = next.getLong(StaticStrings.str("rank"));
            TaskRank taskRank = new TaskRank(task, rank);
            taskRanks.addElement(taskRank);
        }
        Comparator<TaskRank> comparator = new TaskRankComparator();
        taskRanks.sort(comparator);
        GVector<GTask> tasks = new GVector<GTask>();
        for (Iterator<TaskRank> iterator = taskRanks.iterator(); iterator.hasNext();) {
            TaskRank next = iterator.next();
            tasks.addElement(next.getTask());
        }
        return tasks;
    }

    public void setCompletionReason(int reason) {
        _completionReason = reason;
    }

    /**
     * Pairs a parsed task with its rank so the tasks can be sorted together.
     */
    private class TaskRank implements GCommon {
        GTask _task;
        long _rank;
        public TaskRank(GTask task, long rank) {
            _task = task;
            _rank = rank;
        }
        public GTask getTask() {
            return _task;
        }
        public long getRank() {
            return _rank;
        }
    }

    private interface GTaskRankComparator extends Comparator<TaskRank> {
    }

    private static class TaskRankComparator implements GTaskRankComparator {
        public int compare(TaskRank source, TaskRank test) {
            // The result is negative when source has the lower rank, so lower ranks come first;
            // for example, ranks 5 and 2 give 3, which places rank 2 before rank 5.
            return (int) (source.getRank() - test.getRank());
        }
    }
}
