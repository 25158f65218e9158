package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * Directions queries, travel mode and device activity recognition.
 */
public interface GDirectionsManager
{
    /**
     * Starts a query; null when it cannot be made.
     */
    GDirections queryDirections(GLatLng origin, GLatLng destination, int travelMode);

    void setTravelMode(int travelMode);

    int getTravelMode();

    void setEtaQueryMode(int etaQueryMode);

    int getEtaQueryMode();

    /**
     * While this is off, isDeviceStationary is false whatever the device does.
     */
    void enableActivityRecognition(boolean enabled);

    boolean isActivityRecognitionEnabled();

    /**
     * Only meaningful while activity recognition is on.
     */
    int getDeviceActivity();

    /**
     * True when activity recognition is on and reports the device as still.
     */
    boolean isDeviceStationary();
}
