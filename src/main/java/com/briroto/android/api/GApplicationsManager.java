package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The third-party apps known to the SDK; events go out on BrirotoEvents.LISTENER_APPLICATIONS.
 */
public interface GApplicationsManager extends GEventSink
{
    GArray<GApplication> getApplications();

    boolean isInstalled(GApplication application);

    boolean canInstall(GApplication application);

    boolean install(GApplication application);

    /**
     * True when the app of the invite's subtype is installed.
     */
    boolean canSend(GInvite invite);

    /**
     * The invite goes out through the app named by its subtype; canSend tells whether that app is
     * installed.
     */
    boolean send(GTicket ticket, GInvite invite);
}
