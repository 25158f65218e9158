package com.briroto.android.lib;

import com.briroto.android.hal.GContextHolder;

/**
 * Loads the stored places, then runs between start and stop.
 */
interface GPlacesManager
{
    /**
     * Reads the stored places; called before start.
     */
    void load(GContextHolder contextHolder, String prefix);

    void start(GBrirotoPrivate briroto);

    void stop();
}
