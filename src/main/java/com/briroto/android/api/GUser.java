package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;

/**
 * A user known to the SDK, the user of this device included; user events reach the listeners
 * added to it.
 */
public interface GUser extends GEventSink
{
    String getId();

    String getNickname();

    /**
     * Load the avatar and listen to it before reading its drawable.
     */
    GImage getAvatar();

    /**
     * True for the user of this device, the one GUserManager.getSelf returns.
     */
    boolean isSelf();

    /**
     * Fields the source did not supply are NaN.
     */
    GLocation getLocation();

    /**
     * The user's active ticket, or null.
     */
    GTicket getActive();

    GArray<GTicket> getTickets();

    void stopWatching();
}
