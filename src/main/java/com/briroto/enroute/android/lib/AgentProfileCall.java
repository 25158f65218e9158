/*
 * Requests the agent/self path with ApiCall's default method and no body, then passes the listener
 * an Agent built from the response body as result.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

class AgentProfileCall extends ApiCall
{
    public AgentProfileCall(GApiCallListener listener)
    {
        _listener = listener;
    }

    @Override
    public String url()
    {
        return StaticStrings.str("agent/self");
    }

    @Override
    public void process(GPrimitive body)
    {
        Agent agent = new Agent(body);
        _listener.complete(agent, null);
    }
}
