package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GCardPrivate;
import com.briroto.android.lib.LibFactory;

/**
 * Represents 'card_details' method: the Provider's answer to get_card_details, the card with its
 * members and invites as asked, or a failure when the card is not known.
 */
/* package */ class CardDetailsRequest implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("card_details");
    }

    //
    // Provider methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Params: the briroto, the card id, and whether to include members and invites.
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        // Params 1 to 3 must be GPrimitives: the card id as a string, then the members and invites
        // flags as booleans.
        GPrimitive id = (GPrimitive)params.at(1);
        boolean members = ((GPrimitive)params.at(2)).getBool();
        boolean invites = ((GPrimitive)params.at(3)).getBool();

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        GCard card = briroto.getCardManager().findCardByCardId(id.getString());
        // A card that is not found gets a failed body and no "card" key, so the Consumer sees
        // null.
        if (null == card)
        {
            // Access denied, or card is gone; same reason as the card action replies.
            body.put(Helpers.staticString("result"), Helpers.staticString("failed"));
            body.put(Helpers.staticString("reason"), Helpers.staticString("invalid_access"));
        }
        else
        {
            GPrimitive cardPrim = CoreFactory.createPrimitive(2);
            // The members and invites flags decide what goes into the card object beyond the card
            // itself.
            CardCodec.putCardDetails((GCardPrivate)card, cardPrim, members, invites);
            body.put(Helpers.staticString("result"), Helpers.staticString("success"));
            body.put(Helpers.staticString("card"), cardPrim);
        }
        // The body is always set, on success or on failure.
        msg.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, msg);
    }

    //
    // Consumer methods
    //

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(params);

        GPrimitive body = msg.get(Helpers.staticString("body"));
        // A reply without a body raises no event at all.
        if (null == body)
        {
            return;
        }

        // The app gets the decoded card, or null when the Provider could not give it.
        GCardPrivate card = null;
        GPrimitive cardPrim = body.get(Helpers.staticString("card"));
        // Only the presence of "card" counts here; "result" and "reason" are not read.
        if (null != cardPrim)
        {
            card = LibFactory.createCard();
            CardCodec.getCard(card, cardPrim);
        }
        // Raised with null on a failed reply too, so the app hears back whenever a body came.
        sink.eventsOccurred(null, 2, 4096, card);
    }
}
