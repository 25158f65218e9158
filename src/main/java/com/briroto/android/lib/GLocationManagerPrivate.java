package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GRegion;

/**
 * Adds start and stop, location on/off, profile refresh and region monitoring to the location
 * manager.
 */
interface GLocationManagerPrivate extends GLocationManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * The active state is separate from startStopLocation, which turns the updates on and off.
     */
    void setActive(boolean active);

    /**
     * Turns location updates on or off.
     */
    void startStopLocation(boolean start);

    /**
     * Picks the location profile again, after a change of device activity.
     */
    void updateProfile(boolean force);

    GLocationProvider getLocationProvider();

    /**
     * Monitoring is started and stopped for one region at a time.
     */
    void startMonitoring(GRegion region);

    void stopMonitoring(GRegion region);
}
