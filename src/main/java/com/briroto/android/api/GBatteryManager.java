package com.briroto.android.api;

/**
 * Reports the battery state; sends its changes on listener 6.
 */
public interface GBatteryManager extends GEventSink
{
    /**
     * Whether the battery allows location sharing to go on.
     */
    boolean isBatteryOk();

    boolean isBatteryLevelGood();

    boolean isBatteryForce();
}
