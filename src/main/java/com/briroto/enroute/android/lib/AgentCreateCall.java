/*
 * Creates a tracking agent in the caller's own organization by posting type, username, name, an
 * optional password and a roles array that holds only agent. The response is turned into a full
 * Agent and passed to the listener given at construction, with a null cookie.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GAgent;

class AgentCreateCall extends ApiCall
{
    @Override
    public int methodType()
    {
        // Returns 2, the same value the feedback submission call uses to make its request a POST.
        return 2;
    }
    
    @Override
    public String url()
    {
        return StaticStrings.str("org/self/create_agent");
    }
    
    @Override
    public GPrimitive post()
    {
        // Construct the basics
        GPrimitive post = CoreFactory.createPrimitive(2);
        post.put(StaticStrings.str("type"), StaticStrings.str("tracking"));
        post.put(StaticStrings.str("username"), _username);
        post.put(StaticStrings.str("name"), _name);
        // The password key is left out of the body when no password is given, while username and
        // name are put unconditionally.
        if (null != _password) {
            post.put(StaticStrings.str("password"), _password);
        }

        // Add the required agent role
        GPrimitive roles = CoreFactory.createPrimitive(1);
        roles.put(StaticStrings.str("agent"));
        post.put(StaticStrings.str("roles"), roles);

        // Done constructing the agent object
        return post;
    }
    
    @Override
    public void process(GPrimitive primitive)
    {
        // Create the agent object out of this data (always a full agent object)
        GAgent agent = new Agent(primitive);
        
        // Complete
        _listener.complete(agent, null);
    }
    
    public AgentCreateCall(String username, String name, String password, GApiCallListener listener)
    {
        _username = username;
        _name = name;
        _password = password;
        _listener = listener;
    }
    
    private String _username;
    private String _name;
    private String _password;
}
