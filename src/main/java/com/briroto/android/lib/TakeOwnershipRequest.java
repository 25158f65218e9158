package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * POSTs take_ownership for a ticket, merges the returned data, and then either resets it as the
 * device's own ticket or signals a state change.
 */
class TakeOwnershipRequest extends ApiRequest
{
    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    public TakeOwnershipRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        // Hold onto briroto and ticket
        _briroto = briroto;
        _ticket = ticket;
        // The ticket must be non-null here, unlike in set ownership.
        _ticketId = ticket.getId();

        // Viewer tracking enabled via config?
        _viewersTracking = _briroto.isInviteViewersTrackingEnabled();
        
        // Create empty response
        _response = new TicketReplyRequest.ReplyResponse();
        _responseHandler = _response;
    }

    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    /*
     * Initialize the url for the endpoint with the necessary data
     */
    @Override
    public boolean url(StringBuilder url)
    {
        // Generate url
        url.append("tickets/");
        url.append(_ticketId);
        url.append("/take_ownership");
        
        // Add basic set of properties and invites
        url.append("?properties=true&invites=true");
        
        // Add viewer set, if config configured to track viewers
        if (_viewersTracking)
        {
            // Ask for viewers
            url.append("&viewers=true");
        }

        // Yep, need URL parameters
        return true;
    }

    /*
     * Take ownership is a POST operation
     */
    @Override
    public int methodType()
    {
        return 2;
    }

    /*
     * Merge the ticket information from the response
     */
    @Override
    public boolean process()
    {
        boolean success;

        // Did we succeed?
        if (_response.result.equals("ok"))
        {
            // Merge the returned ticket information
            _ticket.merge(_response.ticketResponse.ticket, _briroto, true, true);

            // Is this one of my tickets?
            if (_ticket.isMine())
            {
                // Clear tickets route and travel mode.
                if (_ticket.getProperty(0L, Helpers.staticString("route")) != null)
                {
                    // Route and travel mode from the previous owner are cleared only when present,
                    // avoiding needless update events.
                    _ticket.updateRoute(null);
                }
                if (_ticket.getProperty(0L, Helpers.staticString("travel_mode")) != null)
                {
                    _ticket.updateTravelMode(null);
                }

                // Update the history manager's "last view time" value.
                GHistoryManagerPrivate historyMgr = (GHistoryManagerPrivate)_briroto.getHistoryManager();
                // The latest view time is the maximum computed by the ticket response handler
                // across all invites.
                historyMgr.setLastViewTime(_response.ticketResponse.latestViewTime);

                // Update the ticket's watching status after taking ownership
                _ticket.updateWatchingState();

                // And okay ticket posting
                _briroto.okToPost();
            }
            else
            {
                // Notify the ticket of the state change
                _ticket.eventsOccurred(_briroto, 4, 33554432, _ticket);
            }

            // All done, indicate success
            success = true;
        }
        else
        {
            // Indicate failure
            success = false;
        }

        // Indicate our success/failure
        return success;
    }

    /**
     * Clean up any additional resources related to this request
     */
    @Override
    public void cancel()
    {
        // Create new response object
        _response = new TicketReplyRequest.ReplyResponse();
        _responseHandler = _response;
    }

    ////////////////////////////////////////////////////////////////////////
    // Member variables
    ////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private String _ticketId;
    private boolean _viewersTracking;

    // Member variables
    private TicketReplyRequest.ReplyResponse _response;
}
