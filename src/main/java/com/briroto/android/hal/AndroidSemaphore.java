/*
 * Lets threads wait on a semaphore that starts with no permits, so acquire waits until notify
 * releases some; an interrupt does not end the wait.
 */
package com.briroto.android.hal;

import java.util.concurrent.Semaphore;

/**
 * A GSemaphore that starts with no permits.
 */
class AndroidSemaphore implements GSemaphore
{
    @Override
    public void acquire()
    {
        _semaphore.acquireUninterruptibly();
    }

    @Override
    public void notify(int permits)
    {
        _semaphore.release(permits);
    }

    private final Semaphore _semaphore = new Semaphore(0);
}
