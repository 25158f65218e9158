/*
 * Adds start, which binds the tracking manager and an agent, and stop to the public session
 * manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GSessionManager;

public interface GSessionManagerPrivate extends GSessionManager
{
	boolean start(GEnRouteManager trackingManager, GAgent agent);
	void stop();
}
