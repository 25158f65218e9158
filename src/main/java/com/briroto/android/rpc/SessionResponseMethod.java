package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Represents 'session_response' method
 */
/* package */ class SessionResponseMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("session_response");
    }

    //
    // Provider methods
    //

    /**
     * Encodes the specified state and parameters into the transmittable message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Consumer
     * @param   params        method params, depends on implementation
     */
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Index 0 is the packed briroto and is not sent; result is required, version and reason
        // are optional trailing slots.
        String result = (String)params.at(1);
        int size = params.length();
        String version = (size > 2) ? (String)params.at(2) : null;
        String reason = (size > 3) ? (String)params.at(3) : null;

        GPrimitive msg = RpcMessages.createMessage(getName());
        // Only non-null optional fields are written, so the receiver must treat absent keys as not
        // supplied.
        GPrimitive args = CoreFactory.createPrimitive(2);

        args.put(Helpers.staticString("result"), result);
        if (null != version)
        {
            args.put(Helpers.staticString("version"), version);
        }
        if (null != reason)
        {
            args.put(Helpers.staticString("reason"), reason);
        }

        msg.put(Helpers.staticString("arguments"), args);

        gateway.sendData(connection, msg);
    }


    //
    // Consumer methods
    //

    /**
     * Handles the received message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Consumer
     * @param   msg           the received message
     * @param   params        method params, depends on implementation
     */
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(params);

        // Malformed responses are ignored silently; the consumer gets no event and stays
        // un-upgraded.
        GPrimitive args = msg.get(Helpers.staticString("arguments"));
        if (args == null)
        {
            return;
        }

        // Basic structure is ok.  See if the result is Ok.
        String result = args.getString(Helpers.staticString("result"));
        // Order matters: upgrade the protocol first so session_init is encoded with the consumer
        // version, then send init, then tell the app.
        if ((result != null) && result.equals("ok"))
        {
            // Upgrade to the consumer protocol version.
            connection.getProtocol().upgrade(RpcConstants.CONSUMER_PROTOCOL_VERSION_DOUBLE());

            // Now that we have started to interact with the Provider send them any
            // initialization info.
            SessionInitMethod sim = new SessionInitMethod();
            sim.call(gateway, connection, RpcMessages.packParameters(connection.getBrand()));

            // Finally, notify the app the session is now attached.
            sink.eventsOccurred(null, 1, 1, null);
            return;
        }

        // Connection was not accepted.  See if the reason was a version problem.
        String reason = args.getString(Helpers.staticString("reason"));
        // Every failure other than VERSION_NOT_SUPPORTED raises no event here; the provider
        // disconnects in those cases.
        if ((reason != null) && reason.equals(RpcConstants.VERSION_NOT_SUPPORTED()))
        {
            // We are using a protocol that is too out-of-date to speak with this provider.
            // Notify the app.
            sink.eventsOccurred(null, 2, 1048576, null);
        }
    }
}
