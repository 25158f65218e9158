package com.briroto.android.hal;

/**
 * Hears the state and data of a GSocket.
 */
public interface GSocketListener
{
    /**
     * Each callback gets the socket, so one listener can serve several.
     */
    void connected(GSocket socket);

    void disconnected(GSocket socket);

    void failed(GSocket socket);

    /**
     * The first length bytes of the buffer are the data read.
     */
    void messageReceived(GSocket socket, byte[] data, int length);
}
