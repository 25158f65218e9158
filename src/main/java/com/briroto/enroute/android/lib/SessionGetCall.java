/*
 * API call that fetches one session by id along with its tasks and operations. process parses the
 * response into a new Session and passes it to the listener with a null extra value.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;

class SessionGetCall extends ApiCall {

    public SessionGetCall(long sessionId,
            ApiCall.GApiCallListener listener) {
        _sessionId = sessionId;
        _listener = listener;
    }

    public String url() {
        // session/<id>?tasks=true&operations=true
        return StaticStrings.str("session/") + Helpers.toString(_sessionId) + StaticStrings.str("?tasks=true&operations=true");
    }

    public void process(GPrimitive data) {
        GSession session = new Session(data);
        _listener.complete(session, null);
    }

    private long _sessionId;
}
