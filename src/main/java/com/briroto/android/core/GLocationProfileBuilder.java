/*
 * CoreFactory.createLocationProfileBuilder makes one from the built-in settings of profile 0 to 3.
 * These setters change that start, and getLocationProfile gives the profile to apply.
 */
package com.briroto.android.core;

/**
 * Builds a location profile.
 */
public interface GLocationProfileBuilder
{
    void setAccuracy(double accuracy);

    void setActivity(int activity);

    void setAutoPauseEnabled(boolean enabled);

    void setDistance(double distance);

    void setSignificantLocationChangeMonitoringEnabled(boolean enabled);

    GLocationProfile getLocationProfile();
}
