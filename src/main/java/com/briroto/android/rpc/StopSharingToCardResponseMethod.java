/*
 * Builds the reply to a stop_sharing_to_card request and delivers it. On the provider, call writes
 * result failed plus a reason when the params carry an error, and result success when the params
 * are null or empty. On the consumer, handle hands the received body to the event sink when a body
 * is present.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class StopSharingToCardResponseMethod implements GRpcMethod
{
    //
    // Statics
    //

    public static String name()
    {
        return Helpers.staticString("stop_sharing_to_card_response");
    }

    //
    // GRpcMethod interface
    //

    @Override
    public String getName()
    {
        return name();
    }

    //
    // Provider methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        String reason = null;
        if ((null != params) && (0 < params.length()))
        {
            // The error primitive sits at index 1, after the briroto packed by
            // StopSharingToCardMethod, and its string value becomes the reason.
            GPrimitive dict = (GPrimitive)params.at(1);
            reason = dict.getString();
        }

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        // A non-null reason is the only thing that selects the failed branch.
        if (null != reason)
        {
            body.put(Helpers.staticString("result"), Helpers.staticString("failed"));
            body.put(Helpers.staticString("reason"), reason);
        }
        else
        {
            body.put(Helpers.staticString("result"), Helpers.staticString("success"));

        }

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
        // A message that arrives without a body raises no event.
        if (null != body)
        {
            sink.eventsOccurred(null, 2, 33554432, body);
        }
    }
}
