/*
 * Runs GHandler tasks on the main thread by passing each one to a single Android Handler bound to
 * the main looper, which does the posting, delaying and cancelling.
 */
package com.briroto.android.hal;

import android.os.Handler;
import android.os.Looper;

import com.briroto.android.core.GHandler;

/**
 * A GHandler running its tasks on the app's main thread.
 */
class AndroidHandler implements GHandler
{
    public AndroidHandler()
    {
        _handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void post(Runnable task)
    {
        _handler.post(task);
    }

    @Override
    public void postDelayed(Runnable task, long delayMillis)
    {
        _handler.postDelayed(task, delayMillis);
    }

    @Override
    public void cancel(Runnable task)
    {
        // Removes only pending posts of this same Runnable object; a run that has already started
        // goes on.
        _handler.removeCallbacks(task);
    }

    @Override
    public boolean isMainThread()
    {
        // True only on the main thread; a thread without a looper gets null here, which never
        // matches.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private Handler _handler;
}
