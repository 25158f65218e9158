package com.briroto.android.core;

/**
 * A geographic coordinate.
 */
public interface GLatLng
{
    /**
     * In degrees; getLatitudeE6 gives millionths, so 52.520008 becomes 52520008.
     */
    double getLatitude();

    double getLongitude();

    /**
     * The latitude in millionths of a degree.
     */
    int getLatitudeE6();

    /**
     * The longitude in millionths of a degree.
     */
    int getLongitudeE6();
}
