package com.briroto.android.rpc;

import com.briroto.android.core.GArray;

/**
 * The RPC methods and the protocol version agreed on one connection.
 */
public interface GRpcProtocol
{
    /**
     * Switches the connection to that protocol version; false if it is refused.
     */
    boolean upgrade(double version);

    /**
     * The protocol version agreed with the Consumer on this connection.
     */
    double getConsumerVersion();

    /**
     * Runs call() of the method with that name; params may be null.
     */
    void call(GMessageGateway gateway, GConnection connection, String methodName, GArray<Object> params);
}
