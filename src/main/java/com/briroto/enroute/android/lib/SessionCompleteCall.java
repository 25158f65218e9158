/*
 * API call that marks one session complete. The URL embeds the session id, and process ignores the
 * response data, handing the original session object to the listener as the result.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;

class SessionCompleteCall extends ApiCall {

    public SessionCompleteCall(GSession session,
            ApiCall.GApiCallListener listener) {
        _session = session;
        _listener = listener;
    }

    public String url() {
        // session/<id>/complete
        return StaticStrings.str("session/") + Helpers.toString(_session.getId()) + StaticStrings.str("/complete");
    }

    public void process(GPrimitive data) {
        _listener.complete(_session, null);
    }

    public GSession _session;
}
