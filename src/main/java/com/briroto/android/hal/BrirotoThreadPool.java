package com.briroto.android.hal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared pool of background threads, for short blocking work of the device providers,
 * sockets and connections.
 */
class BrirotoThreadPool
{
    public static synchronized BrirotoThreadPool instance()
    {
        // synchronized so that concurrent first calls create only one pool.
        if (null == _instance)
        {
            _instance = new BrirotoThreadPool();
        }
        return _instance;
    }

    public Future submit(Runnable task)
    {
        // Exceptions thrown by the task are kept in the returned Future and not reported
        // elsewhere; the pool has no upper bound on threads.
        return _executor.submit(task);
    }

    private BrirotoThreadPool()
    {
        // Threads are made as needed and end after a minute idle; they never keep the app alive
        _executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable task)
            {
                // Every pool thread carries this same name.
                Thread thread = new Thread(task, "briroto-pool");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private static BrirotoThreadPool _instance;

    private ExecutorService _executor;
}
