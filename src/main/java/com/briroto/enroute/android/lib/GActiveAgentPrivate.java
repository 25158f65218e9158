/*
 * Extends the public active-agent interface with tracking control, agent updates and session
 * additions; it is visible only inside this package.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GActiveAgent;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GSession;

interface GActiveAgentPrivate extends GActiveAgent
{
	boolean isTracking();
	boolean setTracking(boolean tracking);
	void updateAgent(GAgent agent);
	void addSession(GSession session);
}
