package com.briroto.android.hal;

/**
 * A counting semaphore.
 */
public interface GSemaphore
{
    /**
     * Waits until a permit is available and takes it.
     */
    void acquire();

    /**
     * Adds the given number of permits, waking that many waiting threads.
     */
    void notify(int permits);
}
