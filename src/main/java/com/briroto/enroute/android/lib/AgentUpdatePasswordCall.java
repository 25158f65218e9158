/*
 * Sets an agent's password by posting to the link_account path under the agent's id. The body has
 * a type entry of tracking and a profile entry holding a nested object with the password. The
 * response body is passed through unparsed as result and the original agent as extra, so the
 * listener knows which agent changed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentUpdatePasswordCall extends ApiCall
{
    private GAgent _agent;
    private String _password;

    public AgentUpdatePasswordCall(GAgent agent, String password, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _password = password;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String url()
    {
        return StaticStrings.str("agent/") + Helpers.toString(_agent.getId()) + StaticStrings.str("/link_account");
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive post = CoreFactory.createPrimitive(2);
        post.put(StaticStrings.str("type"), StaticStrings.str("tracking"));

        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(StaticStrings.str("password"), _password);

        post.put(StaticStrings.str("profile"), profile);
        return post;
    }

    @Override
    public void process(GPrimitive body)
    {
        _listener.complete(body, _agent);
    }
}
