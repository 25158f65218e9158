/*
 * Uses the same agent/self path and default method as AgentProfileCall and sends no body, since
 * post is not overridden. The listener gets an Agent built from the response body.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

class AgentProfileUpdateCall extends ApiCall
{
    private String _name;
    private String _password;

    public AgentProfileUpdateCall(GApiCallListener listener)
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
