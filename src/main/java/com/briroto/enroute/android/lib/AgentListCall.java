package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GOrganization;

import java.util.Iterator;

/**
 * Loads every agent of the organization; each array element becomes a full Agent.
 */
class AgentListCall extends ApiCall
{
    @Override
    public String url()
    {
        String url = StaticStrings.str("org/");
        // The organization id goes straight into the path, e.g. id 42 gives "org/42/agents".
        return url + Helpers.toString(_organization.getId()) + StaticStrings.str("/agents");
    }
    
    @Override
    public void process(GPrimitive primitive)
    {
        // Pre-size vector
        GVector<GAgent> agents = new GVector<GAgent>(primitive.size());
        
        // Add agents to the vector
        for (Iterator<GPrimitive> iter = primitive.getArray().iterator(); iter.hasNext();) {
            // Create the agent object (always a full agent)
            GAgent agent = new Agent(iter.next());
            
            // OK, this agent is now fully loaded and ready to use
            agents.addElement(agent);
        }
        
        // Complete
        _listener.complete(agents, null);
    }
    
    public AgentListCall(GOrganization organization, GApiCallListener listener)
    {
        _organization = organization;
        _listener = listener;
    }
    
    private GOrganization _organization;
}
