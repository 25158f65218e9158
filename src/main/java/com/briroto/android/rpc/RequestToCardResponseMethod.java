/*
 * Reports the result of a request_to_card back to the consumer. call writes "result" as success or
 * failed, plus a "reason" when it failed. handle passes the body to the consumer's sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class RequestToCardResponseMethod implements GRpcMethod
{
    public static String name() { return Helpers.staticString("request_to_card_response"); }
    public String getName() { return RequestToCardResponseMethod.name(); }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack parameters
        String reason = null;
        // Null or empty parameters mean success. Otherwise the reason is the string at index 1;
        // for example, (briroto, "invalid_access") gives result failed with reason invalid_access.
        if ((parameters != null ? parameters.length() : 0) > 0) {
            reason = ((GPrimitive)parameters.at(1)).getString();
        }

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // create body
        GPrimitive body = CoreFactory.createPrimitive(2);
        if (reason != null) {
            body.put(Helpers.staticString("result"), Helpers.staticString("failed"));
            body.put(Helpers.staticString("reason"), reason);
        } else {
            body.put(Helpers.staticString("result"), Helpers.staticString("success"));
        }
        message.put(Helpers.staticString("body"), body);

        // send message
        gateway.sendData(connection, message);
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // unpack parameters
        GEventSink sink = RpcMessages.consumerUnpackSink(parameters);

        // obtain
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (body != null) {
            // A message without a body raises no event.
            sink.eventsOccurred(null, 2, 33554432, body);
        }
    }
}
