package com.briroto.android.hal;

/**
 * Time and thread helpers.
 */
public class Concurrent
{
    /**
     * The wall clock time in milliseconds since 1970.
     */
    public static long getTime()
    {
        // Follows the wall clock, which can be changed or jump, so it does not suit measuring
        // intervals.
        return System.currentTimeMillis();
    }

    /**
     * How the SDK may work while the app is in the background. Mode 1 is for platforms that only
     * run in the background when woken, for example by a significant location change: there the
     * job queue pauses while inactive and retries on location fixes. Mode 2 is for platforms that
     * keep running, where deactivation is only deferred a little. Android keeps running through
     * the SDK's service, so it is mode 2.
     */
    public static int getBackgroundMode()
    {
        return 2;
    }

    /**
     * Sleeps the calling thread. An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Catching the exception clears the flag; setting it again lets callers and loops see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
