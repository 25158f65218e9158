/*
 * Sends a user's answer to an invite, keyed by the invite code. call puts the code and the answer
 * into "arguments". The answer is either a plain yes/no or a whole action primitive. handle checks
 * that a code and an answer are present and then passes the arguments to the provider's sink
 * unchanged. A missing code or a missing answer is reported back through ErrorResponseMethod.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class RequestInviteResponseMethod implements GRpcMethod
{
    public String getName()
    {
        return Helpers.staticString("request_invite_response");
    }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack parameters
        String code = (String)parameters.at(0);
        // The action's primitive type decides how it is encoded: 16 is sent as a boolean under
        // "accepted", and 32 is sent whole under "action".
        GPrimitive action = (GPrimitive)parameters.at(1);

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // create arguments
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("code"), code);

        int type = action.type();
        if (16 == type)
        {
            arguments.put(Helpers.staticString("accepted"), action.getBool());
        }
        else if (32 == type)
        {
            // Any other type writes neither key, so the receiving handle rejects the message with
            // INVALID_ACTION.
            arguments.put(Helpers.staticString("action"), action);
        }

        // put arguments
        message.put(Helpers.staticString("arguments"), arguments);

        // send message
        gateway.sendData(connection, message);
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // unpack parameters
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GEventSink sink = RpcMessages.providerUnpackSink(parameters);

        // obtain arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (arguments == null) {
            // A message with no arguments is dropped without any error reply.
            return;
        }

        // obtain code
        String code = arguments.getString(Helpers.staticString("code"));
        if (code == null)
        {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());

            // call error handler
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));

            return;
        }

        // ensure that they want to do something
        if (!arguments.hasKey(Helpers.staticString("action")) && !arguments.hasKey(Helpers.staticString("accepted")))
        {
            // create error
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_ACTION());

            // call error handler
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));

            return;
        }

        // actually handle the dang thing
        sink.eventsOccurred(briroto, 3, 1, arguments);
    }
}
