package com.briroto.android.hal;

/**
 * Hears the SMS messages a GSmsReceiver finds.
 */
public interface GMessageListener
{
    /**
     * The flag is true for a message that has just arrived, false for one found in the inbox.
     */
    void messageReceived(boolean incoming, long timestamp, String source, String body);

    /**
     * The time of the newest message found, in milliseconds.
     */
    void lastMessageFound(GSmsReceiver receiver, long timestamp);
}
