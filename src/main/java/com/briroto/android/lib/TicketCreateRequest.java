package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Issue request for registering new ticket on server.
 */
class TicketCreateRequest extends ApiRequest
{
    public TicketCreateRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        // Initialize member variables
        _briroto = briroto;
        _ticket = ticket;
        _hm = (GHistoryManagerPrivate)briroto.getHistoryManager();
        _duration = ticket.getDurationRaw();
        _source = ticket.getSource();
        _startTime = _briroto.getTime();
        _r = new TicketReplyRequest.ReplyResponse();
        _responseHandler = _r;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        // Build url
        sb.append("users/self/create_ticket?properties=true&duration=");
        sb.append(_duration);
        if (!Helpers.isEmpty(_source)) {
            sb.append("&source=");
            // The source is cut to 8 characters before URL encoding, and the shortened value is
            // saved back into _source.
            if (_source.length() > 8) {
                _source = Helpers.substrlen(_source, 0, 8);
            }
            sb.append(Helpers.urlEncode(_source));
        }
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean userAgent()
    {
        return true;
    }

    @Override
    public boolean process()
    {
        boolean ret = true;

        // Attempt to read ticket information from response
        if (!_r.result.equals("ok") || _r.ticketResponse == null || Helpers.isEmpty(_r.ticketResponse.ticket.getId()))
        {
            // Mark ticket as failed
            abortTicket(512);
            ret = false;

            // Done
            return ret;
        }

        // Extract values from response before we lose it in swap
        GTicketPrivate created = _r.ticketResponse.ticket;

        // Update ticket and remember it
        int phase = _ticket.getDurationRaw();
        // The old duration is read before the ticket is changed and is passed to phase 2 together
        // with the old properties.
        _ticket.setId(created.getId());
        _ticket.setStartTime(created.getStartTime());
        _ticket.setExpireTime(created.getExpireTime(), true);
        _ticket.setOwner(created.getOwner());

        // Reuse properties map from ticket in order to avoid deep copy, simply swap it
        GHashtable<Long, GHashtable<String, GDataRow>> swap = _ticket.getProperties();
        // The maps are swapped, not deep-copied. After this call _ticket holds the server's
        // properties and swap holds the previous local ones.
        _ticket.setProperties(created.getProperties());

        // Complete ticket creation
        _hm.sendTicketPhase2(_ticket, phase, swap);

        return ret;
    }

    /**
     * Retries without limit unless the cancellation timer is on, and then only until the
     * cancellation timeout has passed since the request was built.
     */
    @Override
    public boolean shouldRetry(boolean th, int retries)
    {
        // Check cancelled by timeout
        return (!_hm.isCancellationTimerEnabled() ||
                (_briroto.getTime() - _startTime) < _hm.getCancellationTimeout());
    }

    @Override
    public void cancel()
    {
        Debug.log(1,"[TicketCreate.cancel]");
        abortTicket(1024);

        // Replace the response handler with a fresh one
        _r = new TicketReplyRequest.ReplyResponse();
        // A fresh handler means a later retry does not see a partly parsed response.
        _responseHandler = _r;
    }

    private void abortTicket(int reasonId)
    {
        // Only act while the platform is running
        if (_briroto.isStarted())
        {
            // Update ticket state
            _ticket.setState(reasonId);

            // Notify ticket listeners
            _ticket.eventsOccurred(_briroto, 4, 1048576, _ticket);

            // Delete ticket from tickets
            _hm.removeTicket(_ticket);
        }
    }

    private GTicketPrivate _ticket;
    private GHistoryManagerPrivate _hm;
    private GBrirotoPrivate _briroto;
    private int _duration;
    private String _source;
    private long _startTime;
    private TicketReplyRequest.ReplyResponse _r;
}
