package com.briroto.android.hal;

import android.util.Log;

/**
 * Base of the SDK's crash reporters: a thread dying of an uncaught exception is handed to handle
 * with its stack trace, then to the handler that was in place before.
 */
public abstract class ErrorReporterBase
{
    public ErrorReporterBase()
    {
        // Read before our handler is set, so each new instance chains to the one before; creating
        // two reporters reports every crash twice.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable error)
            {
                handle("Uncaught exception in thread \"" + thread.getName() + "\": " +
                        Log.getStackTraceString(error));
                // With no earlier handler the crash ends here, after handle.
                if (null != previous)
                {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    /**
     * Reports a crash, described with its stack trace.
     */
    public abstract void handle(String signalDetails);
}
