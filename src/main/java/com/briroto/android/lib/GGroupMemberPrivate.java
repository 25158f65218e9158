package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;

/**
 * A member of a group, known at least by user id.
 */
public interface GGroupMemberPrivate extends GGroupMember
{
    /**
     * Only the user id can be set here.
     */
    void setUserId(String userId);
}
