package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;

/**
 * The SDK clock: the device clock moved by the difference to the server's clock, taken from the
 * first server time seen (again after flushBiasSetFlag). It also counts active/passive switches.
 */
class CorrectedClock implements GCorrectedTime
{
    public CorrectedClock()
    {
        _startTime = Concurrent.getTime();
        _lastStateChangeTime = _startTime;
    }

    @Override
    public long getTime()
    {
        return Concurrent.getTime() + _bias;
    }

    /**
     * Takes the server's time, in milliseconds, unless the bias is set already.
     */
    public void setServerTime(long serverTime)
    {
        // A server time of zero or less is ignored and the bias is left as it is.
        if (!_biasSet && (serverTime > 0))
        {
            // Example: server 1000500, device 1000000 gives a bias of 500, so getTime adds 500 ms.
            _bias = serverTime - Concurrent.getTime();
            _biasSet = true;
            Debug.log(1, "[CorrectedClock] bias " + _bias + " ms");
        }
    }

    @Override
    public void stateChanged()
    {
        ++_stateChangesCount;
        // Corrected time, with the bias at this moment; _startTime is raw device time, so
        // getPlatformStartTime adds the bias.
        _lastStateChangeTime = getTime();
    }

    @Override
    public long getPlatformStartTime()
    {
        return _startTime + _bias;
    }

    @Override
    public int getStateChangesCount()
    {
        return _stateChangesCount;
    }

    @Override
    public long getLastStateChangeTime()
    {
        return _lastStateChangeTime;
    }

    @Override
    public void flushBiasSetFlag()
    {
        _biasSet = false;
    }

    /**
     * Volatile so that readers on other threads see a new bias.
     */
    private volatile long _bias;
    private boolean _biasSet;
    private long _startTime;
    private int _stateChangesCount;
    private long _lastStateChangeTime;
}
