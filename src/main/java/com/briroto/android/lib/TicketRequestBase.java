package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Base of calls that change a ticket on the server: POST tickets/{id}/update with the payload
 * (the ticket properties to set) as the body.
 */
abstract class TicketRequestBase extends ApiRequest
{
    public TicketRequestBase(GBrirotoPrivate briroto, String ticketId, GPrimitive payload)
    {
        _ticketId = ticketId;
        _payload = payload;
        _response = new JsonResponseParser();
        _responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        // The id is a path segment, so it is URL-encoded.
        url.append(Helpers.urlEncode(_ticketId));
        url.append("/update");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        // A null payload sends no body.
        return (null == _payload) ? null : JsonSerializer.toString(_payload);
    }

    /**
     * True when the server took the change.
     */
    @Override
    public boolean process()
    {
        // Any result other than "ok" is a failure and is logged with the server's error code.
        boolean ok = _response.result.equals("ok");
        if (!ok)
        {
            Debug.log(4, "[TicketRequest] " + _ticketId + " failed: " + _response.errorCode);
        }
        return ok;
    }

    @Override
    public void cancel()
    {
        // A fresh parser replaces the old one, so nothing from a half-read reply is processed
        // later.
        _response = new JsonResponseParser();
        _responseHandler = _response;
    }

    protected String _ticketId;
    protected GPrimitive _payload;
    protected JsonResponseParser _response;
}
