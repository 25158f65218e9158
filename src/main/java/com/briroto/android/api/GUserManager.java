package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * The users known to the SDK and which of them are tracked.
 */
public interface GUserManager
{
    GArray<GUser> getUsers();

    GUser getSelf();

    GTrack getSelfTrack();

    GArray<GUser> getStandaloneUsers();

    GUser findUserByUserId(String userId);

    /**
     * Creates the user when findUserByUserId would find none.
     */
    GUser findOrCreateUserByUserId(String userId);

    GUser findUserByInviteCode(String code);

    GTicket findTicketByInviteCode(String code);

    void enableSorting(boolean enabled);

    void enablePersistence(boolean enabled);

    boolean anyActive();

    boolean anyActiveTracked();

    void setUserTrackingMode(int mode);

    int getUserTrackingMode();

    /**
     * Returns the number of trackers of the user after the change.
     */
    int startTracking(GUser user);

    /**
     * Also returns the tracker count after the change; 0 means no one tracks the user any more.
     */
    int stopTracking(GUser user);

    int getNumTrackers(GUser user);

    Enumeration<GUser> getTracking();

    void startTrackingAll();

    void stopTrackingAll(boolean systemOnly);
}
