/*
 * Adds lifecycle calls to the public active-agents manager. start takes the tracking manager and
 * an organization, loaded sessions are passed in through sessionsLoadedHandler, updateActiveAgents
 * refreshes the agent list, and stop ends it.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;

public interface GActiveAgentsManagerPrivate extends GActiveAgentsManager
{
	boolean start(GEnRouteManager trackingManager, GOrganization organization);
	void sessionsLoadedHandler(GVector<GSession> sessions);
	void stop();

	public void updateActiveAgents();

	/** Returns the private counterpart of the tracking manager. */
	public GTrackingManagerPrivate getTrackingManager();
}
