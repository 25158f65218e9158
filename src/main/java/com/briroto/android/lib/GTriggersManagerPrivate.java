/*
 * Adds to the public triggers manager a start that takes the SDK object, and a stop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTriggersManager;

interface GTriggersManagerPrivate extends GTriggersManager
{
    void start(GBrirotoPrivate briroto);

    void stop();
}
