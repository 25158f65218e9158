/*
 * Sends a ticket to its invitees. call encodes the ticket as the body. handle validates it, keeps
 * the invites it can deliver, and passes the ticket to briroto.sendTicket. Social invites are kept
 * only when the matching linked account is connected. When the connection has a brand from
 * session_init, it is stamped onto each kept invite.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GC;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class SendTicketMethod implements GRpcMethod
{
    public String getName()
    {
        return Helpers.staticString("send_ticket");
    }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack ticket
        GTicket ticket = (GTicket)parameters.at(0);

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // create body
        GPrimitive body = CoreFactory.createPrimitive(2);
        TicketCodec.putTicket(ticket, body);
        message.put(Helpers.staticString("body"), body);

        // send message
        gateway.sendData(connection, message);
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // unpack parameters
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GLinkedAccountsManager manager = briroto.getLinkedAccountsManager();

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
        String errorCode = TicketCodec.validateTicket(ticket, body, briroto);
        if (errorCode != null)
        {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(errorCode);

            // call error handler
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));

            return;
        }

        // get invites
        GArray<GInvite> ticketInvites = ticket.getInvites().clone();
        ticket.removeAllInvites();

        int count = ticketInvites.length();
        // This check looks only at the original invites. If every invite is dropped later,
        // sendTicket still runs with a ticket that has no invites.
        if (count == 0) {
            return;
        }

        String brand = connection.getBrand();

        for (int i = 0; i < count; ++i)
        {
            GInvite invite = ticketInvites.at(i);
            // social invites need a connected linked account
            switch (invite.getType())
            {
                case 4:
                    // "continue" leaves this invite out of the ticket; "break" only leaves the
                    // switch, so the invite is kept.
                    if (!isAccountConnected(manager.getAccount(GC.LINKED_ACCOUNT_TYPE_TWITTER()))) continue;
                    break;

                case 5:
                    if (!isAccountConnected(manager.getAccount(GC.LINKED_ACCOUNT_TYPE_FACEBOOK()))) continue;
                    break;

                case 10:
                    if (!isAccountConnected(manager.getAccount(GC.LINKED_ACCOUNT_TYPE_EVERNOTE()))) continue;
                    break;

                default:
                    // All other invite types are kept without any account check.
                    break;
            }

            if (brand != null) {
                invite.setBrand(brand);
            }

            ticket.addInvite(invite);
        }

        briroto.sendTicket(ticket);
    }

    private boolean isAccountConnected(GLinkedAccount account)
    {
        // A connected account means one that exists and has state 2; a null account counts as not
        // connected.
        return account != null && 2 == account.getState();
    }
}
