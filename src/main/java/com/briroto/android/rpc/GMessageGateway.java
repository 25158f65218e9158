package com.briroto.android.rpc;

import com.briroto.android.core.GPrimitive;

/**
 * Sends RPC messages to the peers.
 */
public interface GMessageGateway
{
    /**
     * Every method's call() ends here; the connection picks the peer.
     */
    void sendData(GConnection connection, GPrimitive message);

    void disconnect(GConnection connection);
}
