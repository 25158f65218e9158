package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GCommon;

/**
 * Base listener interface.
 *
 */
public interface GListener extends GCommon {
    /**
     * Callback invoked when events occur that could be of interest to the listener.
     *
     * @param source The issuer of the event.
     * @param listener Event listener identifier.
     * @param events A bitmask containing events that have occurred.
     * @param extra1 Any additional data.
     * @param extra2 Any additional data.
     */
    void eventsOccurred(GSource source, int listener, int events, Object extra1, Object extra2);
}
