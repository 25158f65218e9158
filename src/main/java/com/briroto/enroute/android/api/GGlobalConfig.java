package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Settings that are not tied to one org; the org-specific ones are in GOrgConfig.
 */
public interface GGlobalConfig extends GCommon
{
    /**
     * Returns the global configuration as a Primitive.
     *
     */
    public GPrimitive asPrimitive();

    /**
     * Returns the minimum app build number which the org provisions support for.
     *
     */
    public int getMinAppBuild();
}
