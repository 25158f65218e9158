package com.briroto.android.core;

/**
 * A location fix. Values that the source did not supply are NaN.
 */
public interface GLocation extends GLatLng
{
    /**
     * The time of the fix in milliseconds since the epoch.
     */
    long getTime();

    String getProvider();

    /**
     * Unsupplied values are NaN, and NaN == NaN is false, so test them with Float.isNaN.
     */
    float getSpeed();

    float getBearing();

    float getAltitude();

    /**
     * The horizontal accuracy in meters.
     */
    float getHAccuracy();

    /**
     * Check this before getHAccuracy, which reads NaN when the source gave no accuracy.
     */
    boolean hasHAccuracy();

    /**
     * The vertical accuracy in meters.
     */
    float getVAccuracy();

    /**
     * The distance in meters to the given location.
     */
    float distanceTo(GLocation location);

    /**
     * The distance in meters to the center of the given region.
     */
    float distanceTo(GRegion region);
}
