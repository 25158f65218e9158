package com.briroto.android.hal;

import com.briroto.android.api.GBriroto;

/**
 * Runs the SDK's background service for an SDK instance.
 */
public interface GServiceWrapper
{
    /**
     * The service runs for the given SDK instance until stop.
     */
    void start(GBriroto briroto);

    void stop();

    void setActive(boolean active);
}
