/*
 * Pairs a list of tasks with a list of operations, either as given or parsed from a task array.
 * When parsing, every element becomes a Task, and each element with an "operation" entry also adds
 * an Operation. The operations list can therefore be shorter than the tasks list, and its indexes
 * need not match.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class TaskAndOperationList implements GTaskAndOperationList
{
    public TaskAndOperationList(GArray<GTask> tasks, GArray<GOperation> operations)
    {
        _tasks = tasks;
        _operations = operations;
    }

    public TaskAndOperationList(GPrimitive taskArrayData)
    {
        GVector<GTask> tasks = new GVector<GTask>(taskArrayData.size());
        GVector<GOperation> operations  = new GVector<GOperation>();

        for (GPrimitive taskData : taskArrayData.getArray())
        {
            Task task = new Task(taskData);
            tasks.addElement(task);
            GPrimitive operationData = taskData.get(StaticStrings.str("operation"));
            if (operationData != null) 
            {
                // This Operation is a separate object from the one the Task constructor builds
                // from the same data.
                Operation operation = new Operation(operationData);
                operations.addElement(operation);
            }
        }

        _tasks = tasks;
        _operations = operations;
    }

    @Override
    public GArray<GTask> getTasks()
    {
        return _tasks;
    }

    @Override
    public GArray<GOperation> getOperations()
    {
        return _operations;
    }

    private GArray<GTask> _tasks;
    private GArray<GOperation> _operations;
}
