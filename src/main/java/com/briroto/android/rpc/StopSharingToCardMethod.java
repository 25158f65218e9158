/*
 * Carries a request to stop sharing a card from the consumer to the provider. The consumer sends
 * only the card's id under "body". The provider resolves that id through its card manager, stops
 * sharing on the card, and replies with StopSharingToCardResponseMethod through the connection's
 * protocol. The reply passes an error primitive when the card is not found and null params when
 * stopping succeeds.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/*package*/ class StopSharingToCardMethod implements GRpcMethod
{
    //
    // GRpcMethod interface
    //

    @Override
    public String getName()
    {
        return Helpers.staticString("stop_sharing_to_card");
    }


    //
    // Consumer methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Extract parameters.
        GCard card = (GCard)params.at(0);

        // Create message and add card id.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        // Only the id goes over the wire, so the provider has to look the card up again on its own
        // side.
        body.put(Helpers.staticString("card_id"), card.getId());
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

        // Find card based on id.
        GPrimitive body = msg.get(Helpers.staticString("body"));
        String cardId = body.getString(Helpers.staticString("card_id"));
        GCard card = briroto.getCardManager().findCardByCardId(cardId);
        if (null == card)
        {
            // Access denied, or card is gone.
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("invalid_access"));
            // The reply carries invalid_access at index 1 of the params, and handling ends here,
            // so stopSharing is never called for a card that was not found.
            connection.getProtocol().call(gateway, connection, StopSharingToCardResponseMethod.name(), RpcMessages.packParameters(briroto, error));
            return;
        }

        // Stop sharing.
        card.stopSharing();

        // Reply ok.
        connection.getProtocol().call(gateway, connection, StopSharingToCardResponseMethod.name(), null);
    }
}
