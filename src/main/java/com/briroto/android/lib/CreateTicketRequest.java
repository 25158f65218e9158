package com.briroto.android.lib;

/**
 * Builds a create_request call for a ticket from an invite prepared by the caller.
 */
class CreateTicketRequest extends InviteRequestBase
{
    public CreateTicketRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        // Remember who we are
        _ticket = ticket;

        // Listener and event codes: request created, sent, failed
        _baseFlags = 4;
        _viewFlag = 131072;
        _shareFlag = 262144;
        _notifyFlag = 524288;

        // No outbox
        _outbox = null;

        // The calling code created the invitation for us
        _invite = invite;

        // Remember our Briroto
        _briroto = briroto;

        // Remember the message
        _message = invite.getMessage();

        // Compose the JSON
        setupRequest();
    }

    @Override
    public void appendUrl(StringBuilder sb)
    {
        sb.append("users/self/create_request");
    }
}
