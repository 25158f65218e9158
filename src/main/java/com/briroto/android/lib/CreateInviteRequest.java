package com.briroto.android.lib;

/**
 * Creates an invite on an existing ticket using the create_invite endpoint and the ticket's
 * current message.
 */
class CreateInviteRequest extends InviteRequestBase
{
    public CreateInviteRequest(GTicketPrivate ticket, GInvitePrivate invite, GBrirotoPrivate briroto)
    {
        // Set variables
        _ticket = ticket;
        // These flag values are handed to the shared invite request base, which decides how they
        // are used.
        _baseFlags = 4;
        _viewFlag = 4096;
        _shareFlag = 8192;
        _notifyFlag = 65536;

        // Set additional variables
        _inviteTicket = ticket;
        _invite = invite;
        _briroto = briroto;

        _message = ticket.getMessage();
        _ticketId = ticket.getId();

        // Set up request
        setupRequest();
    }

    @Override
    public void appendUrl(StringBuilder url)
    {
        // Generate url
        url.append("tickets/");
        url.append(_ticketId);
        url.append("/create_invite");
    }

    @Override
    public void notifyInviteCreated()
    {
        // Fire the ticket's inviteCreated event
        _inviteTicket.getParent().inviteCreated(_inviteTicket, _invite);

        // If the type of the invite is a public group, call viewGroup. Check state == 7 to be sure that the invite was
        // created successfully.
        if (7 == _state)
        {
            // Should public groups be watched automatically?
            if (_briroto.getConfig().isPublicGroupAutoWatched())
            {
                _briroto.getGroupManager().viewGroup(_group);
            }
        }
    }

    private String _ticketId;
}
