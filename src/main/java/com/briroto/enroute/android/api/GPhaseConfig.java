package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Holds the settings for one phase, found by phase name in GOrgConfig.getPhaseConfigMap().
 */
public interface GPhaseConfig extends GCommon
{
    /**
     * Returns true if the phase is enabled in the flow.
     *
     */
    public boolean enabledInFlow();

    /**
     * Returns the phase's metadata array.
     *
     */
    public GArray<GPrimitive> getMetadata();

    /**
     * Returns true if the phase is visible.
     *
     */
    public boolean isVisible();

    /**
     * Returns true if the ETA should be cleared for this phase.
     *
     */
    public boolean shouldClearEta();
}
