/*
 * Posts an agent's tags to the update path under its id. The keyed body has a tags entry holding a
 * list filled with each tag in order. An empty array still sends the tags entry with an empty
 * list. The listener gets an Agent parsed from the response body, which AgentManager merges by id.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentUpdateTagsCall extends ApiCall
{
    private GAgent _agent;
    private GArray<String> _tags;

    public AgentUpdateTagsCall(GAgent agent, GArray<String> tags, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _tags = tags;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String url()
    {
        return StaticStrings.str("agent/") + Helpers.toString(_agent.getId()) + StaticStrings.str("/update");
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive post = CoreFactory.createPrimitive(2);
        GPrimitive tagsData = CoreFactory.createPrimitive(1);

        for (String tag : _tags)
        {
            tagsData.put(tag);
        }

        post.put(StaticStrings.str("tags"), tagsData);

        return post;
    }

    @Override
    public void process(GPrimitive body)
    {
        GAgent agent = new Agent(body);
        _listener.complete(agent, null);
    }
}
