package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * A unit of work run by a job queue's worker threads.
 */
public interface GJob
{
    /**
     * Called when a worker takes the job from the queue.
     */
    void onSchedule(GJobQueue jobQueue, GHandler handler);

    /**
     * A callback, paired with onSchedule.
     */
    void onDetach();

    /**
     * Called before the job is queued again by GJobQueue.retryAll(true).
     */
    void reset();

    boolean isAborted();

    /**
     * abort is separate from onAbort, which is a callback.
     */
    void abort();

    void onRetry();

    /**
     * The work itself, run on a worker thread.
     */
    void onProcess();

    void onAbort();

    /**
     * Runs on the handler thread or on the worker thread, as useHandler says.
     */
    void onComplete();

    /**
     * Whether onComplete is to run on the handler thread instead of the worker thread.
     */
    boolean useHandler();
}
