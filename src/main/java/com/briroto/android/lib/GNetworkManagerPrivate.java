package com.briroto.android.lib;

import com.briroto.android.api.GNetworkManager;

/**
 * Adds start and stop, the push availability check and request outcomes to the network manager.
 */
interface GNetworkManagerPrivate extends GNetworkManager
{
    /**
     * Takes the instance the manager runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Reads the platform's push availability and reports a change on listener 5.
     */
    void updatePushAvailability();

    /**
     * Counts the outcome of a server request toward the network-error state.
     */
    void requestCompleted(boolean success);
}
