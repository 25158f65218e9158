/*
 * Sends a new name for one agent to a URL built from the agent's id, with a keyed body that holds
 * only the name entry. The listener gets an Agent built from the response body. AgentManager
 * merges that Agent into the object it already holds with the same id.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentUpdateNameCall extends ApiCall
{
    private GAgent _agent;
    private String _name;

    public AgentUpdateNameCall(GAgent agent, String name, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _name = name;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String url()
    {
        return StaticStrings.str("agent/") + Helpers.toString(_agent.getId()) + StaticStrings.str("/profile_update");
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive post = CoreFactory.createPrimitive(2);
        post.put(StaticStrings.str("name"), _name);
        return post;
    }

    @Override
    public void process(GPrimitive body)
    {
        GAgent agent = new Agent(body);
        _listener.complete(agent, null);
    }
}
