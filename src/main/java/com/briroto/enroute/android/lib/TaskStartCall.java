/*
 * Server call that starts a task for a given duration and turns the response into an Operation for
 * the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TaskStartCall extends ApiCall {

    public TaskStartCall(GTaskPrivate task, int duration, GApiCallListener listener) {
        _task = task;
        _duration = duration;
        _listener = listener;
    }

    @Override
    public String url() {
        // Builds the path task/<id>/start with type=source and the duration as query parameters.
        return StaticStrings.str("task/") + Helpers.toString(_task.getId()) + StaticStrings.str("/start?type=source&duration=") + Helpers.toString(_duration);
    }

    @Override
    public void process(GPrimitive results) {
        Operation operation = new Operation(results);
        _listener.complete(operation, null);
    }

    private GTaskPrivate _task;
    private int _duration;

}
