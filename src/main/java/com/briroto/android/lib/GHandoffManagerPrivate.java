/*
 * Adds start, stop and active-state switching to the handoff manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHandoffManager;

interface GHandoffManagerPrivate extends GHandoffManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    void setActive(boolean active);
}
