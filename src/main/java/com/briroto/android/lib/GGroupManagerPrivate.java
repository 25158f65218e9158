package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;

interface GGroupManagerPrivate extends GGroupManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Groups and pending groups each have their own lookup and their own add method.
     */
    GGroup findGroupByGroupId(String groupId);

    GGroup findPendingGroupByGroupId(String groupId);

    void addGroup(GGroupPrivate group);

    void addPendingGroup(GGroupPrivate group);

    /**
     * Reports the end of the server sync once no group is left to view.
     */
    void checkServerSyncComplete();
}
