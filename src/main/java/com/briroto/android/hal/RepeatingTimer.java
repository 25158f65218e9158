package com.briroto.android.hal;

import com.briroto.android.core.GHandler;

class RepeatingTimer implements GTimer, Runnable
{
    public RepeatingTimer(Runnable runnable, long interval, GHandler handler)
    {
        _runnable = runnable;
        _interval = interval;
        _handler = handler;
        _running = false;
    }

    // GTimer
    /**
     * Start timer.
     */
    @Override
    public void start() {
        // stop() first, so restarting a running timer never leaves two posts pending.
        stop();
        _handler.postDelayed(this, _interval);
        _running = true;
    }
    /**
     * Stop timer.
     * It is always safe to call this.
     */
    @Override
    public void stop() {
        if (_running) {
            // Unschedule
            _handler.cancel(this);
            _running = false;
        }
    }

    // Runnable
    /**
     * Handler for a repeating timed event.
     */
    @Override
    public void run() {
        if (_running) {
            // The task may call stop(). Rechecking _running afterwards keeps a stopped timer from
            // being rescheduled.
            _runnable.run();
            // Only bother scheduling again if the task didn't kill us
            if (_running) {
                // The delay counts from the end of the run, so the period is the interval plus the
                // task's run time.
                _handler.postDelayed(this, _interval);
            }
        }
    }


    private GHandler        _handler;
    private boolean         _running;
    private Runnable        _runnable;
    private long            _interval;
}
