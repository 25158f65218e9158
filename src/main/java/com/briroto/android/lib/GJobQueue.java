package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

/**
 * A queue of jobs run by worker threads, with delayed retries that wait while it is inactive.
 */
public interface GJobQueue
{
    /**
     * Starts the given number of worker threads; false when already started.
     */
    boolean start(int maxThreads);

    /**
     * When wait is set, the caller waits for the workers to end.
     */
    void stop(boolean wait);

    void setActive(boolean active);

    boolean isRunning();

    boolean isExiting();

    GHandler getHandler();

    /**
     * Adds the job from the caller's thread; the two-argument form can add it from the handler
     * instead.
     */
    void addJob(GJob job);

    /**
     * @param forceAsync add the job from the handler instead of the caller's thread
     */
    void addJob(GJob job, boolean forceAsync);

    boolean removeJob(GJob job);

    /**
     * Waits for the next job; null once the queue is exiting.
     */
    GJob pop();

    /**
     * The job is queued again after the given number of milliseconds.
     */
    void retryDelayed(GJob job, long millis);

    /**
     * Requeues the job of a retry entry that has come due.
     */
    void handleRetry(GCommon common);

    /**
     * The number of jobs waiting for a delayed retry.
     */
    int getRetryQueueLength();

    /**
     * When inactive, queues every job waiting for a retry at once, resetting each first if asked.
     */
    void retryAll(boolean reset);
}
