/*
 * Requests the started target sessions of one organization, with their tasks and operations, and
 * hands them back as Session objects. url() builds the path from the organization id, and
 * process() wraps each element of the parsed array in a Session and completes the listener passed
 * at construction with a null cookie.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;

import java.util.Iterator;

class ActiveSessionListCall extends ApiCall
{
    @Override
    public String url()
    {
        StringBuilder url = new StringBuilder(256);
        url.append("org/");
        url.append(Helpers.toString(_organization.getId()));
        url.append("/sessions?state=started&type=target&tasks=true&operations=true");
        return url.toString();
    }
    
    @Override
    public void process(GPrimitive primitive)
    {
        // Pre-size vector
        int size = primitive.size();
        // The vector is presized from the response size, sessions keep response order, and an
        // empty array completes with an empty vector.
        GVector<GSession> sessions = new GVector<GSession>(size);
        GVector<Long> agentIds = new GVector<Long>(size);
        for (Iterator<GPrimitive> iter = primitive.getArray().iterator(); iter.hasNext();) {
            sessions.addElement(new Session(iter.next()));
        }
        
        // Complete
        _listener.complete(sessions, null);
    }
    
    public ActiveSessionListCall(GOrganization organization, GApiCallListener listener)
    {
        _organization = organization;
        _listener = listener;
    }
    
    private GOrganization _organization;
    private boolean _completed;
}
