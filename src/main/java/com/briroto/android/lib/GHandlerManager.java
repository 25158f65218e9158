package com.briroto.android.lib;

/**
 * Follows the active state of the SDK for the work posted on its handler.
 */
interface GHandlerManager
{
    void setActive(boolean active);

    /**
     * There is no start here, only the active switch and stop.
     */
    void stop();
}
