package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * POSTs a change of owner provider for a ticket and merges the returned ticket, properties and
 * invites back into it.
 */
class SetOwnershipRequest extends ApiRequest
{
    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    public SetOwnershipRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, String provider, GPrimitive data)
    {
        // Hold onto briroto and ticket
        _briroto = briroto;
        _ticket = ticket;
        // The id is captured at construction; a null ticket yields a url containing "null" and
        // would fail in process.
        _ticketId = (ticket == null) ? null : ticket.getId();

        // Viewer tracking enabled via config?
        _viewersTracking = _briroto.isInviteViewersTrackingEnabled();
        
        // Store values for this request
        _provider = provider;
        _data = data;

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
        url.append("/set_ownership");
        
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
     * Set ownership is a POST operation
     */
    @Override
    public int methodType()
    {
        return 2;
    }

    /*
     * We want to send the provider and its data
     */
    @Override
    public String post()
    {
        // Do we have cached version?
        String data;
        // The body is built once and reused, so later changes to provider or data are not sent on
        // retries.
        if (false == Helpers.isEmpty(_cachedBody))
        {
            // Use cached information
            data = _cachedBody;
        }
        else
        {
            // Convert current data to JSON
            GPrimitive params = new Primitive(2);
            params.put(Helpers.staticString("provider"), _provider);
            params.put(Helpers.staticString("data"), _data);

            // Flatten into string
            _cachedBody = JsonSerializer.toString(params, 128);
            data = _cachedBody;
        }

        // Return JSON string
        return data;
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
            if (_ticket.getParent() != null)
            {
                // The merge only happens for a ticket attached to a parent; a detached ticket
                // still reports success.
                _ticket.merge(_response.ticketResponse.ticket, _briroto, true, true);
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

    protected GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private String _ticketId;
    private boolean _viewersTracking;

    private String _provider;
    private GPrimitive _data;

    // Cached data
    private String _cachedBody;

    // Member variables
    private TicketReplyRequest.ReplyResponse _response;
}
