package com.briroto.android.api;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;

/**
 * The location engine; sends fixes and state changes on listener 8.
 */
public interface GLocationManager extends GEventSink
{
    /**
     * Fields the source did not supply are NaN (see GLocation).
     */
    GLocation getLocation();

    int getLocationState();

    void startLocation();

    void stopLocation(boolean force);

    void enableProfiles(boolean enable);

    /**
     * The profile carries source, interval, distance and priority (see GLocationProfile).
     */
    void updateProfile(GLocationProfile profile);

    /**
     * Passes on a geofence transition reported by the platform for the region of that id.
     */
    void handleGeofence(String regionId, int transition);
}
