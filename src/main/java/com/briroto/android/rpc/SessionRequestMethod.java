package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Represents 'session_request' method
 */
/* package */ class SessionRequestMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("session_request");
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
        // Consumer side of the handshake: offers only its own protocol version and leaves
        // acceptance to the provider's session_response.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);

        args.put(Helpers.staticString("version"), RpcConstants.CONSUMER_PROTOCOL_VERSION_STRING());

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
        // Every rejection path below replies with a failure session_response and then disconnects,
        // so a bad request never leaves the connection open.
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        GPrimitive args = msg.get(Helpers.staticString("arguments"));
        if (args == null)
        {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_ARGUMENTS());
            return;
        }

        String versionString = args.getString(Helpers.staticString("version"));
        if (versionString == null)
        {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_ARGUMENTS());
            return;
        }

        // Non-numeric text must come back as NaN for the check below to reject it; NaN compares
        // false against everything, so it is tested explicitly.
        double version = Helpers.toDouble(versionString);
        // Versions below 1.0 count as malformed (INVALID_VERSION), unlike versions that are too
        // new.
        if (Double.isNaN(version) || (1.0 > version))
        {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_VERSION());
            return;
        }

        negotiateVersion(gateway, connection, briroto, version);
    }


    //
    // Internals
    //

    private static void negotiateVersion(GMessageGateway gateway,
                                         GConnection connection,
                                         GBrirotoPrivate briroto,
                                         double version)
    {
        // A newer consumer gets VERSION_NOT_SUPPORTED, which the consumer's SessionResponseMethod
        // turns into an app event; other failures only close the link.
        if (version > RpcConstants.PROVIDER_PROTOCOL_VERSION_DOUBLE())
        {
            sendFailure(gateway, connection, briroto, RpcConstants.VERSION_NOT_SUPPORTED());
            return;
        }

        // The protocol object may still refuse a version inside the accepted range, e.g. 1.5 when
        // it supports only 1.0.
        if (!connection.getProtocol().upgrade(version))
        {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_VERSION());
            return;
        }

        sendOk(gateway, connection, briroto);
    }

    private static void sendOk(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto)
    {
        // Param 0 is the briroto; SessionResponseMethod reads "result" at index 1, "version" at 2
        // and "reason" at 3.
        GArray<Object> params = RpcMessages.packParameters(briroto, Helpers.staticString("ok"));
        new SessionResponseMethod().call(gateway, connection, params);
    }

    private static void sendFailure(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, String reason)
    {
        // "unknown" fills the version slot so that reason lands at index 3.
        GArray<Object> params = RpcMessages.packParameters(briroto, Helpers.staticString("failure"), Helpers.staticString("unknown"), reason);
        new SessionResponseMethod().call(gateway, connection, params);

        // Disconnects only after the response has been queued, so the consumer can learn why it
        // was dropped.
        gateway.disconnect(connection);
    }
}
