package com.briroto.android.core;

/**
 * Monitors regions and reports entering and leaving them.
 */
public interface GProximityProvider
{
    void setProximityListener(GProximityListener listener);

    void startMonitoring(GRegion region);

    void startMonitoring(GArray<GRegion> regions);

    void stopMonitoring(GRegion region);

    /**
     * Feeds a fix to providers that decide proximity from locations.
     */
    void locationChanged(GLocation location);

    /**
     * Stops monitoring every region and hands them back.
     */
    GArray<GRegion> detachRegions();
}
