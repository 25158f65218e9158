package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/*package*/ class CardDetailsMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("get_card_details");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection conn, GArray<Object> context)
    {
        // The context order is card, members, invites. The card must be non-null because its id is
        // read.
        GCard card = (GCard)context.at(0);
        GPrimitive members = (GPrimitive)context.at(1);
        GPrimitive invites = (GPrimitive)context.at(2);
        
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive details = CoreFactory.createPrimitive(2);
        details.put(Helpers.staticString("id"), card.getId());
        details.put(Helpers.staticString("members"), members);
        details.put(Helpers.staticString("invites"), invites);
        message.put(Helpers.staticString("arguments"), details);
        gateway.sendData(conn, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection conn, GPrimitive message, GArray<Object> context)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(context);
        RpcMessages.providerUnpackSink(context);

        GPrimitive arguments= message.get(Helpers.staticString("arguments"));
        // A request without "arguments" or without "id" is dropped and no reply is sent.
        if (arguments != null)
        {
            GPrimitive id = arguments.get(Helpers.staticString("id"));
            if (id != null)
            {
                GPrimitive members = arguments.get(Helpers.staticString("members"));
                GPrimitive invites = arguments.get(Helpers.staticString("invites"));
                // Missing members or invites become a false primitive, so CardDetailsRequest
                // always gets all four parameters.
                if (members == null)
                {
                    members = CoreFactory.createPrimitive(false);
                }
                if (invites == null)
                {
                    invites = CoreFactory.createPrimitive(false);
                }
    
                GRpcMethod responder = new CardDetailsRequest();
                responder.call(gateway, conn, RpcMessages.packParameters(briroto, id, members, invites));
            }
        }
    }
}
