package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Issue request for completing a ticket on server.
 */
class TicketCompleteRequest extends TicketRequestBase
{
    protected GTicketPrivate ticket;

    public TicketCompleteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GPrimitive payload)
    {
        super(briroto, ticket.getId(), payload);
        this.ticket = ticket;
    }

    @Override
    public int shouldAdd(GApiEndpoint eptOld)
    {
        // Returning 0 decides how this request treats an earlier endpoint in the queue.
        return 0;
    }

    @Override
    public boolean process()
    {
        // Perform base class processing
        super.process();

        // Update ticket state if everything went ok
        if (_response.result.equals("ok"))
        {
            // Expects a non-null result after base processing, because equals is called on it
            // directly.
            ticket.setCompleted();
        }

        return true;
    }

}
