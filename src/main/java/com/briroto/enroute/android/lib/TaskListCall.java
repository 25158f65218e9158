/*
 * Requests the agent's tasks and passes the response array to the listener as Task objects.
 * Without ids it asks for tasks that are not completed, sorted by order ascending and with
 * operations included; with ids it asks for those tasks only.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GTask;

class TaskListCall extends ApiCall
{
    public TaskListCall(GApiCallListener listener)
    {
        _listener = listener;
    }

    public TaskListCall(GArray<Long> ids, GApiCallListener listener)
    {
        _ids = ids;
        _listener = listener;
    }

    /**
     * A null value selects the default list query in url.
     */
    public GArray<Long> _ids;

    @Override
    public String url()
    {
        StringBuilder url = new StringBuilder(256);
        url.append("agent/self/tasks");
        if (_ids != null)
        {
            // Example: ids 4 and 9 give "agent/self/tasks?ids=4,9", where the first id follows '='
            // and each later one follows ','. An empty list gives "?ids" with no value.
            url.append("?ids");
            char separator = '=';

            int idsCount = _ids.length();
            for (int idIndex = 0; idIndex < idsCount; idIndex++)
            {
                url.append(separator);
                url.append(_ids.at(idIndex).longValue());
                separator = ',';
            }
        }
        else
        {
            url.append("?sort_by=order&sort_mode=asc&state=not_completed&operations=true");
        }
        return url.toString();
    }

    @Override
    public void process(GPrimitive response)
    {
        // A response that is not an array is reported as a failure with no tasks. Otherwise each
        // element is parsed as a Task and the list is passed to complete.
        if (response.getArray() != null)
        {
            GVector<GTask> tasks = new GVector<GTask>(response.size());
            GPrimitive empty = CoreFactory.createPrimitive(1);

            for (GPrimitive taskData : response.getArray())
            {
                Task task = new Task(taskData);
                tasks.addElement(task);
            }

            _listener.complete(tasks, null);
        }
        else
        {
            _listener.failed(null);
        }
    }
}
