package com.briroto.android.api;

import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;

/**
 * The trail of locations of a ticket or user, oldest first; also used for a route.
 */
public interface GTrack
{
    /**
     * A count of locations, not a distance; getDistance gives meters.
     */
    int length();

    GLinkedList<GLocation> getLocations();

    /**
     * The locations added since the last update.
     */
    GLinkedList<GLocation> getNewLocations();

    /**
     * The length of the trail in meters.
     */
    double getDistance();
}
