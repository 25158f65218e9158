/*
 * Bundles a user, a ticket and an invite into one value; the constructor stores the three
 * references and each getter returns its own unchanged.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;

class UserTicketImpl implements GUserTicket
{
    private GUser user;
    private GTicket ticket;
    private GInvite invite;

    /**
     * Nothing is checked here, so viewTicket tests the user and ticket for null itself.
     */
    public UserTicketImpl(GUser user, GTicket ticket, GInvite invite)
    {
        this.user = user;
        this.ticket = ticket;
        this.invite = invite;
    }

    @Override
    public GUser getUser()
    {
        return user;
    }

    @Override
    public GTicket getTicket()
    {
        return ticket;
    }

    @Override
    public GInvite getInvite()
    {
        return invite;
    }
}
