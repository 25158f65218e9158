/*
 * Runs jobs on a pool of worker threads. addJob appends to a pending list under a mutex and
 * releases one semaphore permit, and each worker blocks in pop() until it can move the first
 * pending job to the active list and schedule it with this queue and the handler. Delayed retries
 * are kept as entries in a retry list and posted to the handler; when the delay ends, handleRetry
 * takes the entry out and requeues its job. In background mode 1, setActive decides whether
 * retries are posted or held. stop() aborts everything and wakes every worker, whose pop() then
 * returns null.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSemaphore;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class JobQueueImpl implements GJobQueue
{
    /**
     * Lets addJob run later on the handler's thread instead of the caller's.
     */
    private class AddJobRunnable implements Runnable
    {
        public AddJobRunnable(GJobQueue jobQueue, GJob job)
        {
            _jobQueue = jobQueue;
            _job = job;
        }

        @Override
        public void run()
        {
            _jobQueue.addJob(_job);
        }

        private GJobQueue _jobQueue;
        private GJob _job;
    }

    /**
     * Base type for retry list entries; its getJob returns null, so only RetryJob entries carry a
     * job.
     */
    private class RetryEntry implements GCommon, Runnable
    {
        public GJob getJob() { return null; }

        @Override
        public void run() {}
    }

    private class RetryJob extends RetryEntry
    {
        private GJobQueue _jobQueue;
        private GJob _job;

        public RetryJob(GJobQueue jobQueue, GJob job)
        {
            _jobQueue = jobQueue;
            _job = job;
        }

        @Override
        public GJob getJob() { return _job; }

        /**
         * When the posted delay ends on the handler, the entry hands itself back to the queue,
         * which drops it from the retry list and requeues its job.
         */
        @Override
        public void run()
        {
            _jobQueue.handleRetry(Helpers.wrapThis(this));
        }
    }

    public JobQueueImpl(GHandler handler)
    {
        _handler = handler;
        _exiting = false;
        _activeJobs = new GVector<GJob>();
        _pendingJobs = new GVector<GJob>();
        _mutex = HalFactory.createMutex();
        _threads = new GVector<Thread>();
        _semaphore = HalFactory.createSemaphore();
        // Outside background mode 1 the queue starts active, and setActive ignores calls.
        _active = (1 != Concurrent.getBackgroundMode());
        _retryQueue = new GVector<RetryEntry>();
    }

    @Override
    public boolean start(int maxThreads)
    {
        // Should we start our threads?
        if (_threads.isEmpty()) {
            // Clear the exiting flag
            _exiting = false;

            // Create the appropriate number of threads
            for (int i=0; i<maxThreads; ++i) {
                Thread thread;
                // Threads are only created when none exist, so a second start() returns false,
                // while start(0) creates none but still returns true. Each thread runs a JobWorker
                // bound to this queue and the handler.
                JobWorker worker = new JobWorker(Helpers.wrapThis(this), _handler);
                thread = HalFactory.createThread(worker);
                thread.start();
                _threads.addElement(thread);
            }

            return true;
        }

        // Nothing to do
        return false;
    }

    @Override
    public void stop(boolean wait)
    {
        // Tell our threads that they should exit
        _exiting = true;

        // Remove any of our existing jobs
        try {
            // Pending and active jobs are aborted and dropped under the mutex. Retry entries sit
            // in neither list, so each one has its handler callback cancelled and its job told
            // onAbort.
            _mutex.block();

            Enumeration e = _pendingJobs.elements();
            while (e.hasMoreElements()) {
                ((GJob)e.nextElement()).abort();
            }
            _pendingJobs.removeAllElements();

            e = _activeJobs.elements();
            while (e.hasMoreElements()) {
                ((GJob)e.nextElement()).abort();
            }
            _activeJobs.removeAllElements();

            // Remove all retry jobs
            e = _retryQueue.elements();
            while (e.hasMoreElements()) {
                RetryEntry retryEntry = (RetryEntry)e.nextElement();
                _handler.cancel(retryEntry);
                ((GJob)retryEntry.getJob()).onAbort();
            }
            _retryQueue.removeAllElements();

            _mutex.unblock();
        } catch (Exception e) {
            Debug.ex(e, true);
        }

        // Wake up all threads
        int numThreads = _threads.size();
        if (0 != numThreads) {
            // _exiting is already set, so each of the numThreads permits wakes one worker whose
            // pop() returns null. With wait, the caller blocks until each thread has ended, and
            // the thread list is then cleared so start() can create new ones.
            _semaphore.notify(numThreads);

            // If we should wait for them to exit, do so here
            if (wait) {
                Enumeration e = _threads.elements();
                while (e.hasMoreElements()) {
                    try {
                        ((Thread)e.nextElement()).join();
                    } catch (Exception e2) {
                        Debug.ex(e2, true);
                    }
                }
            }

            // Free threads
            _threads.removeAllElements();
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Nothing to do unless in background mode 1 and the state changes
        if ((1 != Concurrent.getBackgroundMode()) || (active == _active)) {
            return;
        }

        // On activation, requeue the retry entries
        _active = active;
        // Activation requeues each held job with addJob directly, without calling onRetry, and
        // aborted jobs get onAbort; the retry list is then emptied.
        if (_active) {
            // Check each retry entry and schedule
            Enumeration e = _retryQueue.elements();
            while (e.hasMoreElements()) {
                GJob job = ((RetryEntry)e.nextElement()).getJob();
                if (!job.isAborted()) {
                    addJob(job);
                } else {
                    job.onAbort();
                }
            }
            _retryQueue.removeAllElements();
        } else {
            // Cancel all pending retry callbacks
            Enumeration e = _retryQueue.elements();
            // Going inactive only cancels the posted callbacks; the entries stay in the retry list
            // for a later activation or retryAll.
            while (e.hasMoreElements()) {
                RetryEntry re =(RetryEntry)e.nextElement();
                _handler.cancel(re);
            }
        }
    }

    @Override
    public boolean isRunning()
    {
        return (0 < _threads.size());
    }

    @Override
    public boolean isExiting()
    {
        return _exiting;
    }

    @Override
    public GHandler getHandler()
    {
        return _handler;
    }

    @Override
    public void addJob(GJob job)
    {
        try {
            // The mutex is released before the permit is given, so a woken worker can take the
            // lock at once, and each added job wakes one worker.
            _mutex.block();
            _pendingJobs.addElement(job);
            _mutex.unblock();
            _semaphore.notify(1);
        } catch (Exception e) {
            Debug.ex(e, true);
        }
    }

    @Override
    public void addJob(GJob job, boolean forceAsync)
    {
        // With forceAsync the add is posted to the handler, so the job reaches the pending list
        // only when the handler runs it.
        if (forceAsync) {
            AddJobRunnable runnable = new AddJobRunnable(Helpers.wrapThis(this), job);
            _handler.post(runnable);
        } else {
            addJob(job);
        }
    }

    @Override
    public boolean removeJob(GJob job)
    {
        // Try to remove the job from our list
        try {
            // Only the active list is searched, so a job still in the pending list stays there.
            _mutex.block();
            _activeJobs.removeElement(job);
            _mutex.unblock();
        } catch (Exception e) {
            Debug.ex(e, true);
        }

        return false;
    }

    @Override
    public GJob pop()
    {
        // Wait on our semaphore
        _semaphore.acquire();

        // If we are exiting, just bail
        if (isExiting()) {
            return null;
        }

        // Try to grab the next job
        GJob job = null;
        try {
            _mutex.block();
            // The size check lets a permit that finds no pending job return null instead of a job.
            if (0 != _pendingJobs.size()) {
                job = _pendingJobs.elementAt(0);
                _pendingJobs.removeElementAt(0);
                _activeJobs.addElement(job);
                // onSchedule runs under the mutex, before the worker gets the job.
                job.onSchedule(Helpers.wrapThis(this), _handler);
            }
            _mutex.unblock();
        } catch (Exception e) {
            Debug.ex(e, true);
        }

        return job;
    }

    @Override
    public void retryDelayed(GJob job, long millis)
    {
        // The entry is always recorded, but its delayed callback is posted only while active;
        // otherwise it waits for setActive(true) or retryAll.
        RetryJob retryJob = new RetryJob(Helpers.wrapThis(this), job);
        _retryQueue.addElement(retryJob);

        if (_active) {
            _handler.postDelayed(retryJob, millis);
        }
    }

    @Override
    public void handleRetry(GCommon common)
    {
        // A retry that fires while the queue is stopped, exiting or inactive is ignored, and its
        // entry stays in the retry list.
        if (isRunning() && !isExiting() && _active) {
            RetryEntry retry = (RetryEntry)common;
            try {
                _mutex.block();
                _retryQueue.removeElement(retry);
                _mutex.unblock();
            } catch (Exception e) {
                Debug.ex(e, true);
            }
            requeue(retry.getJob());
        }
    }

    @Override
    public int getRetryQueueLength()
    {
        return _retryQueue.size();
    }

    @Override
    public void retryAll(boolean reset)
    {
        // This acts only while inactive: each held entry's callback is cancelled, its job is reset
        // if asked, and the job is requeued at once. While active, nothing happens.
        if (!_active) {
            Enumeration e = _retryQueue.elements();
            while (e.hasMoreElements()) {
                RetryEntry retryEntry = (RetryEntry)e.nextElement();
                _handler.cancel(retryEntry);
                GJob job = retryEntry.getJob();
                if (reset) {
                    job.reset();
                }
                requeue(job);
            }
            _retryQueue.removeAllElements();
        }
    }

    private void requeue(GJob job)
    {
        // Make sure job isn't already aborted
        if (!job.isAborted()) {
            // Notify job to set itself back into a queued state and
            // then add back to the job queue
            job.onRetry();
            // onRetry may itself abort the job, so the flag is checked again. A job that was not
            // aborted before but is aborted inside onRetry is not added and gets onAbort.
            if (!job.isAborted()) {
                addJob(job);
                return;
            }
        }

        // Job was aborted in retry handler, so just fall-through
        // and call aborted handler
        job.onAbort();
    }

    private GHandler _handler;
    private boolean _exiting;
    /**
     * _pendingJobs and _activeJobs are guarded by _mutex, and _semaphore counts the permits given
     * by addJob and stop().
     */
    private GVector<GJob> _pendingJobs;
    private GVector<GJob> _activeJobs;
    private GMutex _mutex;
    private GVector<Thread> _threads;
    private GSemaphore _semaphore;
    /**
     * _active decides whether retry callbacks are posted, and _retryQueue holds each delayed retry
     * until it fires, is requeued or is dropped by stop().
     */
    private boolean _active;
    private GVector<RetryEntry> _retryQueue;
}
