package com.briroto.android.lib;

import com.briroto.android.api.GInvite;

/**
 * A request to join a public group found in an opened link, handed to the app with the
 * GROUPS_INVITE event: the group's id and the invite the link came with.
 */
public class PublicGroupJoin
{
    /**
     * Both are kept as given; the invite may be null.
     */
    public PublicGroupJoin(String groupId, GInvite invite)
    {
        _groupId = groupId;
        _invite = invite;
    }

    public String getGroupId()
    {
        return _groupId;
    }

    /**
     * The invite given to openUrl, or null.
     */
    public GInvite getInvite()
    {
        return _invite;
    }

    private String _groupId;
    private GInvite _invite;
}
