/*
 * Builds the request that starts one session for a given duration and turns the server's reply
 * into a new Session, passed to the listener as the result.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;

class SessionStartCall extends ApiCall
{
    public SessionStartCall(GSession session, long duration, GApiCallListener listener)
    {
        _session = session;
        _duration = duration;
        _listener = listener;
    }

    @Override public String url()
    {
        // The session id sits between the two fixed fragments and the duration is appended last.
        return StaticStrings.str("session/") + Helpers.toString(_session.getId()) + StaticStrings.str("/start?type=source&tasks=true&duration=") + Helpers.toString(_duration);
    }

    @Override public void process(GPrimitive response)
    {
        // The reply always becomes a fresh Session, not the caller's instance; SessionManager
        // merges it into the held one by id.
        GSession session = new Session(response);
        _listener.complete(session, null);
    }

    private GSession _session;
    private long _duration;
}
