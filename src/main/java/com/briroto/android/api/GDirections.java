package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * One directions query; it reports DIRECTIONS_SUCCEEDED or DIRECTIONS_FAILED on LISTENER_DIRECTIONS.
 */
public interface GDirections extends GEventSink
{
    GLatLng getDestination();

    long getEta();

    /**
     * Read once the query has reported DIRECTIONS_SUCCEEDED.
     */
    GTrack getTrack();
}
