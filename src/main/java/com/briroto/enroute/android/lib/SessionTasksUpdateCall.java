/*
 * Sends a session's current task list to the server as an ordered array in which each entry
 * carries the task id and its position as rank. The reply body is not read; process only signals
 * completion without a result.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

class SessionTasksUpdateCall extends ApiCall
{
    public SessionTasksUpdateCall(GSession session, GApiCallListener listener)
    {
        _session = session;
        _listener = listener;
    }

    @Override public int methodType()
    {
        return 2;
    }

    @Override public String url()
    {
        return StaticStrings.str("session/") + Helpers.toString(_session.getId()) + StaticStrings.str("/update");
    }

    @Override public GPrimitive post()
    {
        //  Generate object with parameters for the request.
        GPrimitive params = CoreFactory.createPrimitive(2);

        //  Add array of tasks to update session with.
        GPrimitive tasks = CoreFactory.createPrimitive(1);
        for (int i = 0; i < _session.getTasks().length(); ++i)
        {
            GTask task = _session.getTasks().at(i);
            GPrimitive taskPrimitive = CoreFactory.createPrimitive(2);
            taskPrimitive.put(StaticStrings.str("task_id"), task.getId());
            // Rank is the zero-based list index, so tasks A, B and C go out with ranks 0, 1 and 2.
            taskPrimitive.put(StaticStrings.str("rank"), i);
            tasks.put(taskPrimitive);
        }
        params.put(StaticStrings.str("tasks"), tasks);

        //  Return params for the request body.
        return params;
    }

    @Override public void process(GPrimitive response)
    {
        // A null result makes SessionTasksUpdateTask skip sessionTasksUpdatedHandler.
        _listener.complete(null, null);
    }

    private GSession _session;
}
