/*
 * API call that lists an agent's sessions, filtered by completed state and optionally by a list of
 * ids. url builds the query from the agent id, the ids and the flag. process turns each element of
 * the response array into a Session and reports the collected vector to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GSession;

/** @hide */
class SessionListCall extends ApiCall {

    public SessionListCall(GAgent agent, boolean completed, ApiCall.GApiCallListener listener) {
        _agent = agent;
        _completed = completed;
        _listener = listener;
    }

    public SessionListCall(GArray<Long> ids, GAgent agent, boolean completed, ApiCall.GApiCallListener listener) {
        _ids = ids;
        _agent = agent;
        _completed = completed;
        _listener = listener;
    }

    @Override
    public String url() {
        // agent/<id>/sessions?type=source&tasks=true&operations=true&ids=<id...>&state=completed|not_completed
        StringBuilder buff = new StringBuilder(256);
        buff.append("agent/");
        buff.append(Helpers.toString(_agent.getId()));
        buff.append("/sessions?type=source&tasks=true&operations=true");
        if (null != _ids) {
            buff.append("&ids");
            // The first id follows '=' and later ones follow ',', so ids 4 and 7 produce
            // "&ids=4,7"; a non-null but empty array appends just "&ids".
            char delim = '=';
            for (int ii = 0, count = _ids.length(); ii < count; ++ii) {
                buff.append(delim);
                buff.append(_ids.at(ii).longValue());
                delim = ',';
            }
        }
        if (_completed) {
            buff.append("&state=completed");
        }
        else {
            buff.append("&state=not_completed");
        }
        return buff.toString();
    }

    @Override
    public void process(GPrimitive data) {
        // The capacity comes from data.size(), and the vector gets one session per array element,
        // in response order.
        GVector<GSession> sessions = new GVector<GSession>(data.size());
        for (GPrimitive next : data.getArray()) {
            GSession session = new Session(next);
            sessions.addElement(session);
        }
        _listener.complete(sessions, null);
    }

    public GArray<Long> _ids;
    private boolean _completed;
    private GAgent _agent;
}
