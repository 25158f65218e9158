package com.briroto.android.lib;

import com.briroto.android.api.GDirectionsManager;

/**
 * Adds the life cycle and the active and paused states to the directions manager.
 */
public interface GDirectionsManagerPrivate extends GDirectionsManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Called when the SDK becomes active or inactive.
     */
    void setActive(boolean active);

    void setPaused(boolean paused);

    boolean isPaused();
}
