/*
 * Blocks and unblocks through one reentrant lock, so the thread that holds it may block again
 * without deadlock.
 */
package com.briroto.android.hal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A GMutex over a reentrant lock.
 */
class AndroidMutex implements GMutex
{
    @Override
    public void block()
    {
        _lock.lock();
    }

    @Override
    public void unblock()
    {
        // Throws IllegalMonitorStateException if the calling thread does not hold the lock.
        _lock.unlock();
    }

    private final ReentrantLock _lock = new ReentrantLock();
}
