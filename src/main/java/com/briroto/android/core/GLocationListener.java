package com.briroto.android.core;

/**
 * Receives location fixes and provider state changes.
 */
public interface GLocationListener
{
    void locationChanged(GLocation location);

    void stateChanged(int state);
}
