package com.briroto.android.hal;

/**
 * Hears the activities a GActivityProvider recognizes.
 */
public interface GActivityListener
{
    /**
     * Type 1 in vehicle, 2 on bicycle, 3 on foot, 4 still, 5 tilting, 0 unknown.
     */
    void activityRecognized(int type, int confidence);
}
