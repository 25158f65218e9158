/*
 * Carries a request to share a card through a ticket from the consumer to the provider, and
 * applies it on the provider side. On the consumer, call reads a card and a ticket from the
 * params, encodes the ticket with CardCodec and sends both under "body". On the provider, handle
 * finds the card by its id, decodes the ticket into a new ticket, wraps it in a card ticket
 * builder and starts sharing. It then answers through the connection's protocol with
 * ShareToCardResponseMethod, passing an error primitive on failure or null params on success.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

/*package*/ class ShareToCardMethod implements GRpcMethod
{
    //
    // GRpcMethod interface
    //

    @Override
    public String getName()
    {
        return Helpers.staticString("share_to_card");
    }


    //
    // Consumer methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Extract parameters.
        GCard card = (GCard)params.at(0);
        // Params must hold the card at index 0 and the ticket at index 1; a non-null value of the
        // wrong type fails the cast with ClassCastException.
        GTicket ticket = (GTicket)params.at(1);

        // Pack card ticket into primitive.
        GPrimitive ticketPrim = CoreFactory.createPrimitive(2);
        // CardCodec fills ticketPrim with the ticket's fields, and handle reverses this with
        // CardCodec.getTicket on the provider side.
        CardCodec.putTicket(ticket, ticketPrim);

        // Create message and add ticket.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put(Helpers.staticString("card_id"), card.getId());
        body.put(Helpers.staticString("ticket"), ticketPrim);
        msg.put(Helpers.staticString("body"), body);

        // Send.
        gateway.sendData(connection, msg);
    }


    //
    // Provider methods
    //

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        // Retrieve briroto from params.
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);

        // Find card id.
        GPrimitive body = msg.get(Helpers.staticString("body"));
        String cardId = body.getString(Helpers.staticString("card_id"));
        // The id is resolved against the provider's own card manager, so sharing only proceeds for
        // a card that findCardByCardId returns.
        GCard card = briroto.getCardManager().findCardByCardId(cardId);
        if (null == card)
        {
            // Access denied, or card is gone.
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("invalid_access"));
            // The error primitive is packed at index 1, after the briroto, which is where
            // ShareToCardResponseMethod reads its reason from.
            connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }
        // Extract ticket.
        GPrimitive ticketPrim = body.get(Helpers.staticString("ticket"));
        if (null == ticketPrim)
        {
            // Invalid message.
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("invalid_arguments"));
            connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }
        GTicketPrivate ticket = LibFactory.createTicket(false);
        // Decodes the received primitive into the freshly created ticket before the ticket is
        // handed to the builder.
        CardCodec.getTicket(ticket, ticketPrim);
        GCardTicketBuilder builder = BrirotoFactory.createCardTicketBuilder(1);
        builder.setTicket(ticket);
        // If startSharing returns false, the reply is failed_to_create_ticket and no success reply
        // is sent.
        if (!card.startSharing(builder.getCardTicket()))
        {
            // Card canceled, or source failed.
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("failed_to_create_ticket"));
            connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }
        // Reply ok.
        connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.name(), null);
    }
}
