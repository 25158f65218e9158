package com.briroto.android.hal.gms.location;

import android.location.Location;

/**
 * Receives the fixes of a LocationClient.
 */
public interface LocationListener
{
    /**
     * Called with each new fix requested through requestLocationUpdates.
     */
    void onLocationChanged(Location location);
}
