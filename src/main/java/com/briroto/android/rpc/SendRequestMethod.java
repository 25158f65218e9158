/*
 * Sends a ticket whose invites are to be turned into requests. call encodes the ticket as the
 * whole body. handle validates the ticket. Then, for each invite, it builds a request naming the
 * local user as sender and asks briroto to request a ticket for that invite. Failures are reported
 * through ErrorResponseMethod with this method's name.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class SendRequestMethod implements GRpcMethod
{
    public String getName()
    {
        return Helpers.staticString("send_request");
    }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack ticket
        GTicket ticket = (GTicket)parameters.at(0);

        // pack ticket
        GPrimitive body = CoreFactory.createPrimitive(2);
        TicketCodec.putTicket(ticket, body);

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // put body
        message.put(Helpers.staticString("body"), body);

        // send message
        gateway.sendData(connection, message);
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // unpack parameters
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        // obtain body
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (body == null)
        {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_BODY());

            // call error handler
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));

            return;
        }

        // decode body
        GTicketPrivate ticket = (GTicketPrivate)LibFactory.createTicket(false);
        // validateTicket fills the ticket and returns null on success, or an error code string,
        // which is sent back as is.
        String errorCode = TicketCodec.validateTicket(ticket, body, briroto);
        if (errorCode != null)
        {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(errorCode);

            // call error handler
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));

            return;
        }

        // build individual tickets
        GArray<GInvite> invitesRef = ticket.getInvites();
        // One requestTicket call is made per invite; for example, a ticket with three invites
        // leads to three separate requests. A ticket with no invites does nothing and sends no
        // reply.
        for (int ii = 0; ii < invitesRef.length(); ++ii)
        {
            // create me as sender
            GUser from = briroto.getUserManager().getSelf();
            // Invite type 1 carries the local user's nickname and id as the sender of the request.
            GInvite fromInvite = BrirotoFactory.createInvite(1, from.getNickname(), from.getId());

            // create request
            GTicketPrivate request = (GTicketPrivate)LibFactory.createTicket(false);
            request.setDuration(ticket.getDuration());
            // Only the duration and destination are copied from the incoming ticket into each
            // request.
            request.setDestination(ticket.getDestination());
            request.addInvite(fromInvite);

            // create invite
            GInvite toInvite = invitesRef.at(ii);
            // The request is attached to the recipient's invite, and the invite is then wrapped
            // alone in a fresh ticket.
            toInvite.setRequestTicket(request);

            GTicketPrivate ticketPrivate = LibFactory.createTicket(false);
            ticketPrivate.addInvite(toInvite);
            briroto.requestTicket(ticketPrivate);
        }
    }
}
