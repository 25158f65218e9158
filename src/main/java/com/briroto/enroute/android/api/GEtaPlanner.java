package com.briroto.enroute.android.api;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Results come back as events (ETA_PLANNER_ETAS_UPDATED), not as return values, so query() returns
 * nothing.
 */
public interface GEtaPlanner extends GSource
{
    /**
     * Aborts any in-progress ETA query.
     *
     */
    public void abort();

    /**
     * Begins a query to see how long it'll take to reach the specified destination via the given waypoints.
     *
     */
    public void query(GLatLng destination, GVector<Object> waypoints, long expiration);

    /**
     * Stops the ETA planner.
     *
     */
    public void stop();
}
