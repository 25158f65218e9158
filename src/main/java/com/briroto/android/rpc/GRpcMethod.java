package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * One RPC method: call() builds and sends its message, handle() acts on a received one.
 */
interface GRpcMethod
{
    /**
     * The name the message carries on the wire.
     */
    String getName();

    /**
     * Params are method-specific. A Provider's start with the briroto at index 0.
     */
    void call(GMessageGateway gateway, GConnection connection, GArray<Object> params);

    /**
     * Context is the protocol's own list: briroto and sink for a Provider, only the sink for a
     * Consumer.
     */
    void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context);
}
