package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GSmsProvider;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Base of the calls that create an invite on the server (create_invite for a ticket, create_request
 * for a location request). The body carries the recipient, the message and the ticket asked for;
 * the reply, the invite the server made: {"id": code, "url", "text", "status", "created",
 * "ticket_id"}. The outcome goes to the ticket's listeners under _baseFlags with the codes the
 * subclass picks: _viewFlag created, _shareFlag sent, _notifyFlag failed.
 */
abstract class InviteRequestBase extends ApiRequest
{
    /**
     * Adds the endpoint's path.
     */
    public abstract void appendUrl(StringBuilder url);

    /**
     * Called once the server created the invite, before the events go out. For a request the
     * ticket is the request itself: it takes the server's id and the invite's code, and is
     * requested; subclasses for invites of a shared ticket override this.
     */
    public void notifyInviteCreated()
    {
        // Uses whatever ticket id the invite holds; process replaces it only with a non-empty one
        // from the reply.
        if (!Helpers.isEmpty(_invite.getTicketId()))
        {
            _ticket.setId(_invite.getTicketId());
        }
        _ticket.setCode(_invite.getCode());
        _ticket.setState(4);
    }

    /**
     * Builds the body from the fields the subclass set, and marks the invite pending; subclasses
     * call it at the end of their constructor.
     */
    protected void setupRequest()
    {
        // The parser fills this same object, whose fields process then reads.
        _response = new InviteReply();
        _responseHandler = _response;
        // The call and the invite go pending when the body is built, before anything is sent.
        _state = 1;
        _invite.setState(1);

        // A public group invite goes to the group named in its address
        if (7 == _invite.getType())
        {
            // Null when the address holds no valid group name; the body is built all the same.
            _group = Invite.cleanupGroupName(_invite.getAddress(), true);
        }

        Primitive body = new Primitive(2);
        putRecipient(body, _invite);
        putString(body, Helpers.staticString("message"), _message);
        putString(body, Helpers.staticString("reference"), _invite.getReference());
        putString(body, Helpers.staticString("brand"), _invite.getBrand());
        if (_invite.isCreateOnly())
        {
            body.put(Helpers.staticString("create_only"), true);
        }

        GTicket request = _invite.getRequestTicket();
        if (null != request)
        {
            body.put(Helpers.staticString("request"), encodeRequest(request));
        }
        // The body is built once here; fields changed after setupRequest are not sent.
        _body = JsonSerializer.toString(body);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        appendUrl(url);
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
        return _body;
    }

    @Override
    public boolean process()
    {
        // A reply without a valid invite code fails even when its result is "ok".
        String code = TicketCode.cleanupInviteCode(_response.code);
        if (!_response.result.equals("ok") || (null == code))
        {
            fail();
            return false;
        }

        // What the server made of the invite
        _invite.setCode(code);
        _invite.setUrl(_response.url);
        _invite.setText(_response.text);
        _invite.setCreatedTime(_response.created);
        if (!Helpers.isEmpty(_response.ticketId))
        {
            _invite.setTicketId(_response.ticketId);
        }
        int state = Invite.parseState(_response.status);
        // A missing or unknown status makes the invite created (7).
        _state = (0 != state) ? state : 7;
        _invite.setState(_state);

        // Runs before the events so listeners already see the ticket's new id, code and state.
        notifyInviteCreated();

        // Example: status "sent" (4) gives _viewFlag | _shareFlag, "failed" (8) gives _viewFlag |
        // _notifyFlag, "declined" (5) only _viewFlag.
        int events = _viewFlag;
        if (4 == _state)
        {
            events |= _shareFlag;
        }
        else if (8 == _state)
        {
            events |= _notifyFlag;
        }
        _ticket.eventsOccurred(_briroto, _baseFlags, events, _ticket);
        return true;
    }

    /**
     * The call is given up: the invite failed.
     */
    @Override
    public void cancel()
    {
        // fail runs before the reset, so the log carries the error code of the reply being
        // dropped.
        fail();
        _response = new InviteReply();
        // A fresh handler keeps nothing a partial reply had parsed.
        _responseHandler = _response;
    }

    private void fail()
    {
        Debug.log(4, "[InviteRequest] failed: " + _response.errorCode);
        _state = 8;
        _invite.setState(8);
        // Only the concrete Invite holds an error code; other implementations just get state 8.
        if (_invite instanceof Invite)
        {
            ((Invite)_invite).setError(1);
        }
        // A failure sends only the failed code, not the created one.
        _ticket.eventsOccurred(_briroto, _baseFlags, _notifyFlag, _ticket);
    }

    /**
     * The ticket an invite asks for, as TicketJsonHandlers.TicketHandler reads it back.
     */
    private static Primitive encodeRequest(GTicket request)
    {
        Primitive p = new Primitive(2);
        p.put(Helpers.staticString("duration"), (long)request.getDuration());
        putString(p, Helpers.staticString("message"), request.getMessage());
        GPlace destination = request.getDestination();
        // A destination without a location is left out, its name with it.
        if ((null != destination) && destination.hasLocation())
        {
            Primitive place = new Primitive(2);
            place.put(Helpers.staticString("lat"), destination.getLatitude());
            place.put(Helpers.staticString("lng"), destination.getLongitude());
            putString(place, Helpers.staticString("name"), destination.getName());
            p.put(Helpers.staticString("destination"), place);
        }
        if (request.getRequestNoReply())
        {
            p.put(Helpers.staticString("no_reply"), true);
        }
        putString(p, Helpers.staticString("scenario"), request.getRequestScenario());

        Primitive invites = new Primitive(1);
        GArray<GInvite> list = request.getInvites();
        // Only the recipient of each invite is sent, not its brand, reference or state.
        for (int i = 0, n = list.length(); i < n; ++i)
        {
            Primitive invite = new Primitive(2);
            putRecipient(invite, list.at(i));
            invites.put(invite);
        }
        p.put(Helpers.staticString("invites"), invites);
        return p;
    }

    private static void putRecipient(Primitive target, GInvite invite)
    {
        target.put(Helpers.staticString("type"), Invite.typeToString(invite.getType()));
        putString(target, Helpers.staticString("subtype"), invite.getSubtype());
        putString(target, Helpers.staticString("name"), invite.getName());
        putString(target, Helpers.staticString("address"), invite.getAddress());
    }

    private static void putString(Primitive target, String key, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            target.put(key, value);
        }
    }

    /**
     * The reply: "result" at the top, the invite's fields and the meta ("time", "error",
     * "error_detail") one level down.
     */
    private static class InviteReply extends JsonResponseHandler
    {
        public String code;
        public String url;
        public String text;
        public String status;
        public String ticketId;
        public long created;

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // "result" is read at depth 1 only; every other key is read at depth 2, in whichever
            // object holds it.
            if (1 == depth)
            {
                if (currentKey.equals("result"))
                {
                    result = value.ownString(true);
                }
            }
            else if (2 == depth)
            {
                if (currentKey.equals("id"))
                {
                    // The server's "id" is the invite code; process cleans it up before use.
                    code = value.ownString(true);
                }
                else if (currentKey.equals("url"))
                {
                    url = value.ownString(false);
                }
                else if (currentKey.equals("text"))
                {
                    text = value.ownString(false);
                }
                else if (currentKey.equals("status"))
                {
                    status = value.ownString(true);
                }
                else if (currentKey.equals("ticket_id"))
                {
                    ticketId = value.ownString(true);
                }
                else if (currentKey.equals("created"))
                {
                    created = value.getLong();
                }
                else if (currentKey.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (currentKey.equals("error"))
                {
                    errorCode = value.ownString(true);
                }
                else if (currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                // Closing the top object hands parsing back to the handler below on the stack.
                jsonStack.popHandler();
            }
            return true;
        }
    }

    // What the subclass sets
    protected GBrirotoPrivate _briroto;
    protected GTicketPrivate _ticket;
    protected GTicketPrivate _inviteTicket;
    protected GInvitePrivate _invite;
    protected String _message;

    // The listener the outcome goes to, and its codes: created, sent, failed
    protected int _baseFlags;
    protected int _viewFlag;
    protected int _shareFlag;
    protected int _notifyFlag;

    // Invites here are delivered by the server or by the app, never from the device's SMS outbox
    protected GSmsProvider _outbox;

    // The invite's state after the reply (1 while pending), and the public group it joins
    protected int _state;
    protected String _group;

    private String _body;
    private InviteReply _response;
}
