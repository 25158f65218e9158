package com.briroto.android.lib;

import com.briroto.android.api.GDirections;

/**
 * Adds the fetch marking and the ETA time stamp to a directions query.
 */
interface GDirectionsPrivate extends GDirections
{
    /**
     * Marks the query as being fetched; called before its job is queued.
     */
    void fetchingStarted(GBrirotoPrivate briroto);

    long getEtaTs();
}
