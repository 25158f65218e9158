/*
 * Removes one agent through the agent id's remove path and, once a response arrives, completes the
 * listener with the same agent object it was built with, ignoring the response body.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentDeleteCall extends ApiCall
{
    @Override
    public String url()
    {
        String url = StaticStrings.str("agent/");
        return url + Helpers.toString(_agent.getId()) + StaticStrings.str("/remove");
    }

    @Override
    public void process(GPrimitive primitive)
    {
        // Agent is now deleted, complete with the deleted agent
        _listener.complete(_agent, null);
    }

    public AgentDeleteCall(GAgent agent, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
    }

    private GAgent _agent;
}
