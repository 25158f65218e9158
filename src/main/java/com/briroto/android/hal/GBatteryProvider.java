package com.briroto.android.hal;

/**
 * Reports the battery state and holds a wake lock.
 */
public interface GBatteryProvider
{
    void setBatteryListener(GBatteryListener listener);

    void start();

    void stop();

    /**
     * In percent.
     */
    int getLevel();

    boolean isPlugged();

    boolean isPresent();

    /**
     * The wake lock taken here is held until releaseWakeLock.
     */
    void acquireWakeLock();

    void releaseWakeLock();
}
