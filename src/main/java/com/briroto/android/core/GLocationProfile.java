package com.briroto.android.core;

/**
 * The settings a location provider runs with.
 */
public interface GLocationProfile
{
    int getSource();

    /**
     * The update interval in milliseconds.
     */
    long getFrequency();

    /**
     * The minimum distance between updates in meters.
     */
    float getDistance();

    int getPriority();
}
