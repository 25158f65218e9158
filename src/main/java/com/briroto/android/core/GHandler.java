package com.briroto.android.core;

/**
 * Runs tasks on the thread the handler belongs to.
 */
public interface GHandler
{
    /**
     * Queues the task to run as soon as possible.
     */
    void post(Runnable task);

    /**
     * Queues the task to run after the given delay in milliseconds.
     */
    void postDelayed(Runnable task, long delayMillis);

    /**
     * Removes every pending run of the task.
     */
    void cancel(Runnable task);

    /**
     * Whether the caller is on the main (UI) thread.
     */
    boolean isMainThread();
}
