/*
 * Uploads an agent's avatar as raw bytes. The URL is built from the agent's id, and the body is
 * the drawable's buffer and length sent with a JPEG content type. The call opts out of batching.
 * On success the listener gets the response body as result and the original agent as extra, which
 * AgentManager's avatar task reads.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentUpdateAvatarCall extends ApiCall
{
    private GDrawablePrivate _avatar;
    private GAgent _agent;

    public AgentUpdateAvatarCall(GAgent agent, GDrawable avatar, GApiCallListener listener)
    {
        _avatar = (GDrawablePrivate)avatar;
        _agent = agent;
        _listener = listener;
    }

    @Override
    public boolean canBatch()
    {
        return false;
    }

    @Override
    public String url()
    {
        return StaticStrings.str("agent/") + Helpers.toString(_agent.getId()) + StaticStrings.str("/update_avatar");
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String contentType()
    {
        return StaticStrings.str("image/jpeg");
    }

    @Override
    public byte[] postData()
    {
        // getBuffer is not checked here. AgentManager.updateAgentAvatar never creates this call
        // when there is no buffer and compress fails.
        return _avatar.getBuffer();

    }
    @Override
    public int postDataLength()
    {
        return _avatar.getLength();
    }

    @Override
    public void process(GPrimitive body)
    {
        _listener.complete(body, _agent);
    }
}
