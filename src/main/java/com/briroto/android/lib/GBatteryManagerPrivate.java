package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;

/**
 * Adds start and stop, status refresh and keep-awake to the battery manager.
 */
interface GBatteryManagerPrivate extends GBatteryManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Reads the battery state again.
     */
    void updateStatus();

    void setKeepAwake();
}
