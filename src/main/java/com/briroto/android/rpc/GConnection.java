package com.briroto.android.rpc;

/**
 * One RPC connection to a peer.
 */
public interface GConnection
{
    GRpcProtocol getProtocol();

    /**
     * The brand the Consumer gave in session_init.
     */
    String getBrand();

    /**
     * RpcProtocol sets it when it is built; a Provider's connection starts with null.
     */
    void setBrand(String brand);
}
