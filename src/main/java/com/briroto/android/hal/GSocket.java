package com.briroto.android.hal;

/**
 * A TCP or TLS socket that connects, reads and writes asynchronously.
 */
public interface GSocket
{
    /**
     * Connects once; the listener hears the outcome and the data.
     */
    void open(String host, String port, boolean sslRequested, GSocketListener listener);

    void close();

    /**
     * Sends the bytes over the socket connected by open.
     */
    void write(byte[] message);
}
