package com.briroto.android.lib;

/**
 * A member of a group: the user (or only a user id) and the ticket the member shares, if any.
 */
class GroupMemberImpl implements GGroupMemberPrivate
{
    public GroupMemberImpl(GUserPrivate user, GTicketPrivate ticket)
    {
        _user = user;
        _ticket = ticket;
        // The id is copied from the user at construction; setUserId can replace it later without
        // touching the user.
        _userId = (null != user) ? user.getId() : null;
    }

    @Override
    public void setUserId(String userId)
    {
        _userId = userId;
    }

    public String getUserId()
    {
        return _userId;
    }

    @Override
    public GUserPrivate getUser()
    {
        return _user;
    }

    @Override
    public GTicketPrivate getTicket()
    {
        return _ticket;
    }

    private GUserPrivate _user;
    private GTicketPrivate _ticket;
    private String _userId;
}
