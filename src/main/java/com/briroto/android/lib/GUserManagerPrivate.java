/*
 * Declares what the library needs from the user manager beyond the public interface: starting it
 * with the SDK object and a config primitive, following whether it is active, and keeping the self
 * user, other users and the tickets reachable through invites in step.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the life cycle, the user cache and the invite index of the user manager.
 */
public interface GUserManagerPrivate extends GUserManager
{
    void start(GBrirotoPrivate briroto, GPrimitive config);

    void stop();

    boolean isStarted();

    void setActive(boolean active);

    void save();

    void setSelfUserId(String userId, boolean saveImmediately);

    void setSelfLocation(GLocation location, boolean addToTrack, boolean isEvent);

    GTicket viewTicket(GUserTicket userTicket);

    GUserPrivate resolveUser(GUserPrivate user);

    GUserPrivate extractFromCache(String userId, boolean refresh);

    void addUser(GUserPrivate user);

    void removeUser(GUserPrivate user);

    /**
     * Standalone users have their own add and remove pair, apart from addUser and removeUser.
     */
    void addStandaloneUser(GUserPrivate user);

    void removeStandaloneUser(GUserPrivate user);

    void refreshUser(GUserPrivate user);

    void modifyUser(GUserPrivate user, String nickname, String avatarUrl);

    void orderChanged();

    /**
     * Indexing a ticket takes the user as well, while removing it from the index needs only the
     * ticket.
     */
    void addTicketToInviteIndex(GUser user, GTicket ticket);

    void removeTicketFromInviteIndex(GTicket ticket);
}
