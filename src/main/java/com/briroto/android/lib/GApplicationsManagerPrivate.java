package com.briroto.android.lib;

import com.briroto.android.api.GApplicationsManager;

/**
 * Adds start, stop and invite persons to the applications manager.
 */
interface GApplicationsManagerPrivate extends GApplicationsManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * The invite's person if it has one, else a person with the app's name and icon.
     */
    GPerson createApplicationPerson(GInvitePrivate invite);
}
