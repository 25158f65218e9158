package com.briroto.android.lib;

/**
 * A text message read from the device.
 */
interface GTextMessage
{
    /**
     * True for a received message, false for a sent one.
     */
    boolean isReceived();

    /**
     * The time is a long; this interface does not fix its unit.
     */
    long getTime();

    String getAddress();

    String getText();
}
