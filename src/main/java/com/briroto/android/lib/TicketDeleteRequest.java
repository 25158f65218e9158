package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Issue request for deleting a ticket from server.
 */
class TicketDeleteRequest extends ApiRequest {
    public TicketDeleteRequest(GBrirotoPrivate briroto, GTicket ticket)
    {
        _briroto = briroto;
        _ticket = (GTicketPrivate)ticket;
        // The ticket is put into state 128 as soon as the request is built, before any reply
        // arrives. process later moves it to 256 once the server has taken the delete.
        _ticket.setState(128);
        _r = new JsonResponseParser();
        _responseHandler = _r;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("tickets/");
        sb.append(_ticket.getId());
        sb.append("/delete");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        // A refused delete leaves the ticket as it is
        if (!_r.result.equals("ok")) {
            return false;
        }

        // Update ticket state now that deleted
        _ticket.setState(256);
        // The ticket is removed from history only while it still belongs to a platform.
        if (_ticket.getBriroto() != null) {
            GHistoryManagerPrivate hm = (GHistoryManagerPrivate)_briroto.getHistoryManager();
            hm.removeTicket(_ticket);
        }
        return true;
    }

    @Override
    public void cancel()
    {
        // Replace the response handler with a fresh one
        _r = new JsonResponseParser();
        _responseHandler = _r;
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private JsonResponseParser _r;
}
