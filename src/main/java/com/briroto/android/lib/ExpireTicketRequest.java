package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * POSTs an expire for one ticket and applies the server's end time, or marks the ticket already
 * expired when the server says it is in the wrong state.
 */
class ExpireTicketRequest extends ApiRequest
{
    ////////////////////////////////////////////////////////////////////////
    // Handler classes
    ////////////////////////////////////////////////////////////////////////

    /**
     * Expire response handler.
     */
    private static class ExpireResponse extends JsonResponseHandler
    {
        // Variables
        public long _endTime;

        //
        // Constructor
        //
        public ExpireResponse()
        {
            // Initialize member variables
            _endTime = 0;
        }

        //
        // Overrides
        //
        @Override
        public boolean primitive(int code, GJsonPrimitive prim)
        {
            // Check code
            if (currentKey.equals("result"))
            {
                // Status fields are copied for process; keys not listed are ignored and parsing
                // continues.
                result = prim.ownString(true);
            }
            else if (currentKey.equals("end_time"))
            {
                _endTime = prim.getLong();
            }
            else if (currentKey.equals("time"))
            {
                _time = prim.getLong();
            }
            else if (currentKey.equals("error"))
            {
                errorCode = prim.ownString(true);
            }
            else if (currentKey.equals("error_detail"))
            {
                errorDetail = prim.ownString(true);
            }

            // All done, indicate success
            return true;
        }

        @Override
        public boolean endObject(int flags)
        {
            // Check flags
            if (1 == flags)
            {
                // Only the closing of the top-level object pops this handler off the JSON stack.
                jsonStack.popHandler();
            }

            // All done
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    public ExpireTicketRequest(GBrirotoPrivate briroto, GTicket ticket)
    {
        _briroto = briroto;
        _ticket = (GTicketPrivate)ticket;
        _response = new ExpireResponse();
        _responseHandler = _response;
    }

    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    /**
     * Initialize the url for the endpoint with the necessary data
     */
    @Override
    public boolean url(StringBuilder url)
    {
        // Generate url
        url.append("tickets/");
        // The ticket id is used as given; the url needs no query parameters, hence false below.
        url.append(_ticket.getId());
        url.append("/expire");

        // All done
        return false;
    }

    /**
     * Expire is a POST operation.
     *
     * @return  POST method type
     */
    @Override
    public int methodType()
    {
        return 2;
    }

    /**
     * Update Ticket information from response
     *
     * @return True if successful, false otherwise
     */
    @Override
    public boolean process()
    {
        // A success without an end_time leaves the ticket's expire time unchanged.
        boolean success;

        // Did we succeed?
        if (_response.result.equals("ok"))
        {
            // Did we receive an end_time value?
            if (_response._endTime != 0)
            {
                // Update Ticket expire time
                _ticket.setExpireTime(_response._endTime, true);
            }

            // All done, indicate success
            success = true;
        }
        else if (_response.errorCode.equals("incorrect_state"))
        {
            // Update Ticket expire time to be 1ms in the past since it's currently inactive.
            // By changing the expire_time to be somewhere in the past, this prevents us from attempting
            // to expire the ticket over and over again when it was already expired.
            _ticket.setExpireTime(_briroto.getTime() - 1, true);

            // Fail
            success = false;
        }
        else
        {
            // Fail
            success = false;
        }

        // Indicate our success/failure
        return success;
    }

    /**
     * Cancel this request, and do whatever it takes to clean up any pending work.
     */
    @Override
    public void cancel()
    {
        // Create new empty response
        _response = new ExpireResponse();
        // A fresh handler discards any partly parsed response so a later process cannot act on
        // stale fields.
        _responseHandler = _response;
    }

    ////////////////////////////////////////////////////////////////////////
    // Member variables
    ////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    private GTicketPrivate _ticket;
    private ExpireResponse _response;
}
