/*
 * Asks a card, on the provider, to start a request for a ticket and an optional list of card
 * members. call encodes the card id, the ticket (with CardCodec) and the member ids. handle looks
 * up the card, rebuilds the ticket and members into a card ticket builder, and starts the request.
 * Every result, success or failure, goes back through RequestToCardResponseMethod. Each failure is
 * a reason string at index 1 of the parameters; success sends no parameters.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GCardMemberPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class RequestToCardMethod implements GRpcMethod
{
    public String getName()
    {
        return Helpers.staticString("request_to_card");
    }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack parameters
        GCard card = (GCard)parameters.at(0);
        GTicket ticket = (GTicket)parameters.at(1);
        // Index 2 may be null or empty; in both cases no "members" key is written.
        GArray<GCardMemberDescriptor> members = (GArray<GCardMemberDescriptor>)parameters.at(2);

        // pack ticket
        GPrimitive ticketPrimitive = CoreFactory.createPrimitive(2);
        CardCodec.putTicket(ticket, ticketPrimitive);

        // pack members
        GPrimitive membersPrimitive = null;
        if (members != null && members.length() > 0) {
            membersPrimitive = CoreFactory.createPrimitive(1);
            for (int i = 0, count = members.length(); i < count; ++i) {
                GCardMemberDescriptor memberDescriptor = members.at(i);
                GPrimitive memberPrimitive = CoreFactory.createPrimitive(2);
                // Only each member's id goes over the wire; the other descriptor fields are not
                // sent.
                memberPrimitive.put(Helpers.staticString("member_id"), memberDescriptor.getId());
                membersPrimitive.put(memberPrimitive);
            }
        }

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // create body
        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put(Helpers.staticString("card_id"), card.getId());
        // The key is left out rather than sent as an empty list, so the receiver's null check
        // covers both cases.
        if (membersPrimitive != null) {
            body.put(Helpers.staticString("members"), membersPrimitive);
        }
        body.put(Helpers.staticString("ticket"), ticketPrimitive);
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

        // lookup card
        String cardId = body.getString(Helpers.staticString("card_id"));
        // The card lookup happens first, so an unknown card is reported as invalid_access even
        // when the ticket part is also missing.
        GCard card = briroto.getCardManager().findCardByCardId(cardId);
        if (card == null) {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("invalid_access"));
            // call error handler
            connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }

        // create builder
        GCardTicketBuilder builder = BrirotoFactory.createCardTicketBuilder(2);

        // set ticket
        GPrimitive ticketPrimitive = body.get(Helpers.staticString("ticket"));
        if (ticketPrimitive == null) {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("invalid_arguments"));
            // call error handler
            connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }
        GTicketPrivate ticket = LibFactory.createTicket(false);
        CardCodec.getTicket(ticket, ticketPrimitive);
        // The ticket is decoded with CardCodec, which matches the encoder used in call.
        builder.setTicket(ticket);

        // set members
        GPrimitive members = body.get(Helpers.staticString("members"));
        if (members != null) {
            for (int i = 0, count = members.size(); i < count; ++i) {
                GPrimitive member = members.get(i);
                GCardMemberPrivate cardMember = LibFactory.createCardMember();
                // Each entry must carry "member_id"; only the id is set on the rebuilt member.
                cardMember.setId(member.getString(Helpers.staticString("member_id")));
                builder.addCardMember(cardMember);
            }
        }

        // create request
        if (!card.startRequesting(builder.getCardTicket())) {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("failed_to_create_request"));
            // call error handler
            connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }

        // call success
        connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.name(), null);
    }
}
