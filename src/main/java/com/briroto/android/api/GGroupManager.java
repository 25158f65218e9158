package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The groups the user belongs to and the group invitations still pending.
 */
public interface GGroupManager extends GEventSink
{
    GArray<GGroup> getGroups();

    /**
     * Invitations not yet answered, kept apart from getGroups.
     */
    GArray<GGroup> getPendingGroups();

    /**
     * Starts watching the group with the given id and returns it.
     */
    GGroup viewGroup(String groupId);

    void viewGroup(GGroup group);

    /**
     * True when a group that is being watched is active.
     */
    boolean anyActiveTracked();
}
