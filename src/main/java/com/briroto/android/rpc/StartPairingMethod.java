package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Represents 'start_pairing' method
 */
/* package */ class StartPairingMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("start_pairing");
    }

    //
    // Consumer methods
    //

    /**
     * Encodes the specified state and parameters into the transmittable message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Provider
     * @param   params        method params, depends on implementation
     */
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // The pairing code is the only param and is cast without checks.
        String code = (String)params.at(0);

        // Send pairing code.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(Helpers.staticString("code"), code);
        msg.put(Helpers.staticString("arguments"), args);

        gateway.sendData(connection, msg);
    }


    //
    // Provider methods
    //

    /**
     * Handles the received message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Provider
     * @param   msg           the received message
     * @param   params        method params, depends on implementation
     */
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        GEventSink sink = RpcMessages.providerUnpackSink(params);

        // Forward to app to determine result - need some indication that we have started pairing.
        GPrimitive args = msg.get(Helpers.staticString("arguments"));
        // A missing arguments block and a missing code are treated the same as an empty code.
        String code = (null == args) ? null : args.getString(Helpers.staticString("code"));
        // Empty or missing codes get an error_response naming this method, and the app is never
        // notified.
        if (Helpers.isEmpty(code))
        {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.PAIRING_CODE_NOT_FOUND());
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));
            return;
        }

        // Notify app that we are attempting to start pairing.
        GArray<Object> rpcParams = RpcMessages.packParameters(connection, code);
        sink.eventsOccurred(briroto, 3, 8192, rpcParams);
    }
}
