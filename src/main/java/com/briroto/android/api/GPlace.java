package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * A named place, such as the destination of a ticket.
 */
public interface GPlace extends GLatLng
{
    String getName();

    /**
     * A place may carry only a name, so check this before reading its coordinates.
     */
    boolean hasLocation();
}
