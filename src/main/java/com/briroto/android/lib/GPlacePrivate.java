package com.briroto.android.lib;

import com.briroto.android.api.GPlace;

/**
 * Adds the setters of a place.
 */
public interface GPlacePrivate extends GPlace
{
    /**
     * Latitude first, then longitude, both as doubles.
     */
    void setLocation(double latitude, double longitude);

    void setName(String name);
}
