package com.briroto.android.hal;

/**
 * A lock that one thread holds at a time; the holding thread may take it again.
 */
public interface GMutex
{
    /**
     * Waits until the lock is free and takes it.
     */
    void block();

    /**
     * Releases the lock.
     */
    void unblock();
}
