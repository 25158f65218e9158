package com.briroto.android.hal;

/**
 * A repeating timer.
 */
public interface GTimer
{
    /**
     * Begins the repeating ticks that stop brings to an end.
     */
    void start();

    void stop();
}
