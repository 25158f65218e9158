package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * One worker thread of a job queue: takes jobs until the queue exits, runs each, then completes it
 * (on the handler when the job asks for it) and detaches it from the queue.
 */
class JobWorker implements Runnable
{
    public JobWorker(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _handler = handler;
    }

    @Override
    public void run()
    {
        while (!_jobQueue.isExiting())
        {
            // pop may return null; the loop then checks isExiting again before waiting for more.
            GJob job = _jobQueue.pop();
            if (null == job)
            {
                continue;
            }

            // An aborted job is never processed, but it still goes through complete, so it is
            // removed from the queue and detached.
            if (!job.isAborted())
            {
                try
                {
                    job.onProcess();
                }
                catch (Exception e)
                {
                    // A throwing job must not end the worker thread; the job is still completed
                    // below.
                    Debug.ex(e, false);
                }
            }

            // With the handler, the callbacks, the removal and the detach all run later on the
            // handler's thread, while this worker already takes the next job.
            if (job.useHandler())
            {
                _handler.post(new CompleteTask(_jobQueue, job));
            }
            else
            {
                complete(_jobQueue, job);
            }
        }
    }

    /**
     * A job aborted before this point gets onAbort instead of onComplete.
     */
    private static void complete(GJobQueue jobQueue, GJob job)
    {
        // The job is removed first, so the queue no longer holds it while its callbacks run.
        jobQueue.removeJob(job);
        try
        {
            // Abort is checked again here, since a job can be aborted during onProcess or while it
            // waits on the handler.
            if (job.isAborted())
            {
                job.onAbort();
            }
            else
            {
                job.onComplete();
            }
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
        }
        // Runs even when onAbort or onComplete throws.
        job.onDetach();
    }

    private static class CompleteTask implements Runnable
    {
        public CompleteTask(GJobQueue jobQueue, GJob job)
        {
            _jobQueue = jobQueue;
            _job = job;
        }

        @Override
        public void run()
        {
            complete(_jobQueue, _job);
        }

        private GJobQueue _jobQueue;
        private GJob _job;
    }

    private GJobQueue _jobQueue;
    private GHandler _handler;
}
