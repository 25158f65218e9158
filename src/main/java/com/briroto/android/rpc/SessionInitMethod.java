/*
 * Sends the consumer's brand at the start of a session. call puts the brand string under
 * "arguments". handle stores that brand on the connection, where SendTicketMethod later reads it
 * to brand outgoing invites.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class SessionInitMethod implements GRpcMethod
{
    public String getName()
    {
        return Helpers.staticString("session_init");
    }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack parameters
        String brand = (String)parameters.at(0);

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // guts
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("brand"), brand);

        // put arguments
        message.put(Helpers.staticString("arguments"), arguments);

        // send message
        gateway.sendData(connection, message);
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // obtain arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        // With no arguments, or no brand key, any brand already set on the connection stays
        // unchanged.
        if (arguments == null) {
            return;
        }

        // look for brand
        String brand = arguments.getString(Helpers.staticString("brand"));
        if (brand != null) {
            connection.setBrand(brand);
        }
    }
}
