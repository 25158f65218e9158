package com.briroto.enroute.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GUserMessage;
import com.briroto.enroute.android.api.GEnRouteManager;

/**
 * Internal side of the EnRoute manager: gives access to the handler, request manager and task
 * manager, and receives login, sync, location and message events.
 */
public interface GTrackingManagerPrivate extends GEnRouteManager
{
	public GTaskManagerPrivate getTaskManagerPrivate();

	public GHandler getHandler();

	/** Returns the request manager for this client. */
	public GRequestManager getRequestManager();

    /** Returns the process ID for this client. */
    public String getProcessId();

    /** Begins the initial synchronization process with the server. */
	public void beginInitialSync();

	/** This call should be issued whenever a platform notification that the phone has synchronized with the server. */
	public void platformWasSynced();

    /** This call should be issued whenever the phone has a new location fix. */
    public void platformLocationFix();

    /**
     * Asks for an XoA update.
     */
    public void triggerXoAUpdate();

    public void requestUpdatedToken();

    public void loginSucceeded();
    public void loginFailed(String errorMsg);
    public void logoutSucceeded();

    /**
     * Handles an incoming user message.
     */
    public void handleUserMessage(GUserMessage msg);

    /**
     * Refreshes the Briroto state; brirotoRefreshDelayed below is the delayed form.
     */
    public void refreshBriroto();

    public void brirotoRefreshDelayed();

    /** Posts a notification. */
    public void postNotification(GPrimitive obj);

}
