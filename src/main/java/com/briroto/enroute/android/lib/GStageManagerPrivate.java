/*
 * Adds start and stop to the public stage manager, plus operationTicketChanged to tell it that an
 * operation's ticket has changed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GStageManager;

public interface GStageManagerPrivate extends GStageManager
{
	boolean start(GEnRouteManager trackingManager, GSessionManager activeSessionsManager);
	void stop();

	void operationTicketChanged();
}
