package com.briroto.android.hal;

/**
 * Reads the SMS inbox and watches for incoming SMS.
 */
public interface GSmsReceiver
{
    /**
     * Reports the inbox messages newer than since (milliseconds), then each incoming one.
     */
    void start(long since, GMessageListener listener);

    /**
     * Ends the watching that start began for its listener.
     */
    void stop();
}
