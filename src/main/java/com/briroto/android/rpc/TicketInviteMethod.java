/*
 * Specializes RequestInviteMethod for ticket_invite messages by supplying the method name, the
 * event flags, and how a ticket's code is read and written.
 */
package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;

/*package*/ class TicketInviteMethod extends RequestInviteMethod
{
    //
    // RequestInviteMethod interface
    //

    @Override
    public String getName()
    {
        return name();
    }

    @Override
    protected int getEventFlags()
    {
        return 8192;
    }


    //
    // Statics
    //

    public static String name()
    {
        return Helpers.staticString("ticket_invite");
    }


    //
    // RequestInviteMethod interface
    //

    @Override
    protected String getTicketCode(GTicketPrivate ticket)
    {
        return ticket.getCode();
    }

    @Override
    protected void setTicketCode(GTicketPrivate ticket, String code)
    {
        ticket.setCode(code);
        // The received code is also stored as the ticket's id, so the ticket's code and id hold
        // the same value.
        ticket.setId(code);
    }
}
