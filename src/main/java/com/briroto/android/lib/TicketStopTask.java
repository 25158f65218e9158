package com.briroto.android.lib;

/**
 * Polls a ticket that another user shares, through its invite code: a live ticket is merged into
 * the local one, and a code the server no longer knows means the ticket has stopped (onStopped()).
 * The server post polls the tracked users' tickets with it; the card tracker its members' tickets.
 */
class TicketStopTask extends InviteRequest
{
    /**
     * @param ticketManager the user that holds the ticket
     * @param limitInvites true to have the server leave out most of the ticket's invites
     */
    public TicketStopTask(GBrirotoPrivate briroto, GUserPrivate ticketManager, GTicketPrivate ticket, boolean limitInvites)
    {
        // The server is asked about the ticket through its invite code.
        super(briroto, ticket.getCode(), null, 0, null);
        this.ticketManager = ticketManager;
        this.ticket = ticket;
        this.limitInvites = limitInvites;
    }

    @Override
    public boolean process()
    {
        if (response.result.equals("ok"))
        {
            // A reply without a ticket invite changes nothing but still counts as done.
            if (null != response.ticketInvite)
            {
                ticket.merge(response.ticketInvite.ticket, _briroto, true, true);
            }
            return true;
        }

        // The code is gone: the ticket was stopped or deleted by its owner.
        if (response.errorCode.equals("invite_code"))
        {
            // The stopped case is the only one where process() can return false, through
            // onStopped().
            return onStopped();
        }

        // Other errors leave the ticket as it is until the next poll, as InviteRequest does.
        return true;
    }

    /**
     * Called when the server no longer knows the ticket; the result is that of process(). The
     * ticket is no longer live, reports its code invalid and leaves the user that held it.
     */
    protected boolean onStopped()
    {
        ticket.setState(4);
        ticket.eventsOccurred(_briroto, 4, 2048, ticket);
        ticketManager.removeTicket(ticket);
        return false;
    }

    protected GUserPrivate ticketManager;
    protected GTicketPrivate ticket;
}
