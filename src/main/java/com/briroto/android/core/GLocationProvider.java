/*
 * CoreFactory.createLocationProvider makes the platform's provider for a context. Its fixes and
 * state changes go to the GLocationListener set on it.
 */
package com.briroto.android.core;

/**
 * A source of location fixes.
 */
public interface GLocationProvider
{
    void start();

    void stop();

    boolean isStarted();

    void setLocationListener(GLocationListener listener);

    GLocation getLastKnownLocation();

    void applyProfile(GLocationProfile profile);
}
