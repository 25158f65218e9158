/*
 * Adds start, which takes the tracking manager and an organization, and stop to the public agent
 * manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;

public interface GAgentManagerPrivate extends GAgentManager
{
	boolean start(GEnRouteManager trackingManager, GOrganization organization);
	void stop();
}
