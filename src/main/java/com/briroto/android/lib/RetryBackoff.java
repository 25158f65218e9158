package com.briroto.android.lib;

/**
 * Timeouts of one HTTP attempt and the growing delays between attempts.
 */
class RetryBackoff
{
    public RetryBackoff()
    {
        _timeout = 30000;
        _multiplier = 2.0;
        // Defaults: 30 s for connecting and for reading, and delays that double from 1 s.
        reset();
    }

    /**
     * Sets the connect and read timeouts, in milliseconds.
     */
    public void setTimeout(int milliseconds)
    {
        _timeout = milliseconds;
    }

    /**
     * Sets the factor by which each delay grows over the one before.
     */
    public void setMultiplier(double multiplier)
    {
        _multiplier = multiplier;
    }

    public int getOsConnectTimeout()
    {
        return _timeout;
    }

    public int getOsReadTimeout()
    {
        return _timeout;
    }

    /**
     * The time after which the SDK itself gives up on an attempt: connecting plus reading.
     */
    public int getPlatformTimeout()
    {
        // With the default 30000 this is 60000 ms.
        return getOsConnectTimeout() + getOsReadTimeout();
    }

    /**
     * The delay before the next attempt; each call returns a longer one, up to a limit.
     */
    public long getNextBackOffMillis()
    {
        long delay = _nextDelay;
        // With the default factor 2 the delays run 1000, 2000, 4000 … 256000, then 300000 on every
        // later call. A factor below 1 shrinks them instead.
        _nextDelay = Math.min(MAX_DELAY, (long)(_nextDelay * _multiplier));
        return delay;
    }

    /**
     * Starts the delays again from the first one.
     */
    public void reset()
    {
        _nextDelay = FIRST_DELAY;
    }

    private static final long FIRST_DELAY = 1000;
    private static final long MAX_DELAY = 5 * 60 * 1000;

    private int _timeout;
    private double _multiplier;
    private long _nextDelay;
}
