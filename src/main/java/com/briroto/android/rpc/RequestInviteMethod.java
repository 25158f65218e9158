/*
 * Carries a join request from a user to the owner of a ticket. call encodes the requesting user,
 * the ticket and its code into "from", "request" and "invite". handle rebuilds a user and a ticket
 * from those parts and reports them to the sink as a group member. Reading and writing the code,
 * and the event flags, go through three protected methods, which are the points a subclass can
 * override to change them.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GGroupMemberPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class RequestInviteMethod implements GRpcMethod
{
    public static String name() { return Helpers.staticString("request_invite"); }
    public String getName() { return RequestInviteMethod.name(); }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack user ticket
        GUserTicket userTicket = (GUserTicket) parameters.at(1);

        // encode important user info
        GPrimitive from = CoreFactory.createPrimitive(2);
        UserCodec.putUser(userTicket.getUser(), from, true);

        // extract ticket code
        String code = getTicketCode((GTicketPrivate) userTicket.getTicket());

        // A ticket with no code sends nothing at all, and the caller gets no error.
        if(null != code)
        {
            // encode invite
            GPrimitive invite = CoreFactory.createPrimitive(2);
            invite.put(Helpers.staticString("code"), code);

            // encode request
            GPrimitive request = CoreFactory.createPrimitive(2);
            TicketCodec.putTicket(userTicket.getTicket(), request);

            // create message
            GPrimitive message = RpcMessages.createMessage(getName());

            // guts
            GPrimitive body = CoreFactory.createPrimitive(2);
            body.put(Helpers.staticString("from"), from);
            body.put(Helpers.staticString("invite"), invite);
            body.put(Helpers.staticString("request"), request);

            message.put(Helpers.staticString("body"), body);

            // send message
            gateway.sendData(connection, message);
        }
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // unpack parameters
        GEventSink sink = RpcMessages.consumerUnpackSink(parameters);

        // obtain
        GPrimitive body = message.get(Helpers.staticString("body"));
        // This check and each later missing-part check return quietly, with no error reply and no
        // event.
        if (body == null) {
            return;
        }

        // unpack sender
        GPrimitive from = body.get(Helpers.staticString("from"));
        if (from == null) {
            return;
        }

        // unwrap from into briroto user
        GUserPrivate user = LibFactory.createUser();
        UserCodec.parseUser(user, from);

        // unpack request
        GPrimitive requestPrimitive = body.get(Helpers.staticString("request"));
        if (requestPrimitive == null) {
            return;
        }

        // unwrap request into briroto ticket
        GTicketPrivate request = LibFactory.createTicket(false);
        // The ticket is parsed before the invite is checked, so this work is thrown away when the
        // invite or its code is missing.
        TicketCodec.parseTicket(request, requestPrimitive);

        // unpack invite
        GPrimitive invite = body.get(Helpers.staticString("invite"));
        if (invite == null) {
            return;
        }

        // extract code
        String code = invite.getString(Helpers.staticString("code"));
        if (code == null) {
            return;
        }

        // inject code
        setTicketCode(request, code);

        // create group member
        GGroupMemberPrivate member = LibFactory.createGroupMember(user, request);

        sink.eventsOccurred(null, 2, getEventFlags(), member);
    }

    protected int getEventFlags()
    {
        // Flag value attached to the group-member event raised by handle.
        return 16384;
    }

    protected String getTicketCode(GTicketPrivate request)
    {
        return request.getCode();
    }

    protected void setTicketCode(GTicketPrivate request, String code)
    {
        // The code is used as both the code and the id of the rebuilt ticket.
        request.setCode(code);
        request.setId(code);
    }
}
