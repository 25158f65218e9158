package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

/**
 * An event held back to be delivered later, on the handler.
 */
interface GEvent
{
    /**
     * Delivers the event through the given instance.
     */
    void send(GBriroto briroto);
}
