package com.briroto.android.lib;

/**
 * A member of a group, known at least by user id.
 */
public interface GGroupMemberPrivate
{
    void setUserId(String userId);
}
