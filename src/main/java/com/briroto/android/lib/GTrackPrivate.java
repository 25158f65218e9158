package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;

/**
 * Adds the changes of a track.
 */
public interface GTrackPrivate extends GTrack
{
    void add(GLocation location, long time);

    /**
     * Trims the track against the given time and the configured trim length.
     */
    void trim(long now, boolean flag, long trimLength);

    /**
     * The stored list itself, for callers that change it.
     */
    GLinkedList<GLocation> getLocationsRaw();

    void setNewLocations(GLinkedList<GLocation> locations);
}
