/*
 * Default job that subclasses extend: it keeps the queue and handler given at scheduling until
 * detach, holds an abort flag, and leaves every processing hook empty.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

class JobBase implements GJob
{
    public JobBase()
    {
        _jobQueue = null;
        _aborted = false;
    }

    @Override
    public void onSchedule(GJobQueue jobQueue, GHandler handler)
    {
        // An abort made while the job waited in the queue stays, so the job is not processed.
        _jobQueue = jobQueue;
        _handler = handler;
    }

    @Override
    public void onDetach()
    {
        _jobQueue = null;
        _handler = null;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public boolean isAborted()
    {
        return _aborted;
    }

    @Override
    public void abort()
    {
        // Abort only sets the flag; running work stops only where a subclass checks _aborted, as
        // InvitePersonJob does in its matching loop and in onComplete.
        _aborted = true;
    }

    @Override
    public void onRetry()
    {
    }

    @Override
    public void onProcess()
    {
    }

    @Override
    public void onAbort()
    {
    }

    @Override
    public void onComplete()
    {
    }

    @Override
    public boolean useHandler()
    {
        return false;
    }

    protected GJobQueue _jobQueue;
    protected GHandler _handler;
    protected boolean _aborted;
}
