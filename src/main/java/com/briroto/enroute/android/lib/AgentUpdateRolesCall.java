/*
 * Posts an agent's roles to the set_roles path under its id. Unlike the other update calls, the
 * body itself is the role list, built by appending each string with put and no key. An empty roles
 * array sends an empty list. The listener gets an Agent parsed from the response body.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentUpdateRolesCall extends ApiCall
{
    private GAgent _agent;
    private GArray<String> _roles;

    public AgentUpdateRolesCall(GAgent agent, GArray<String> roles, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _roles = roles;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String url()
    {
        return StaticStrings.str("agent/") + Helpers.toString(_agent.getId()) + StaticStrings.str("/set_roles");
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive post = CoreFactory.createPrimitive(1);

        for (String role : _roles)
        {
            post.put(role);
        }

        return post;
    }

    @Override
    public void process(GPrimitive body)
    {
        GAgent agent = new Agent(body);
        _listener.complete(agent, null);
    }
}
