package com.briroto.android.lib;

import com.briroto.android.api.GGroup;

/**
 * Adds the setters of a group, pending or not.
 */
interface GGroupPrivate extends GGroup
{
    void setId(String groupId);

    /**
     * The invite code of a pending group.
     */
    void setCode(String code);

    void setState(int state);

    void addMember(GGroupMemberPrivate member);
}
