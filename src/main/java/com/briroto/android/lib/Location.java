package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GRegion;

/**
 * A location fix, and the SDK's static helpers for coordinates (distance, validity).
 */
public class Location implements GLocation
{
    /**
     * Mean radius of the earth in meters.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Values the source did not supply are passed as NaN.
     *
     * @param time when the fix was taken, in milliseconds since the epoch
     */
    public Location(long time, double latitude, double longitude, float speed, float bearing,
                    float altitude, float hAccuracy, float vAccuracy)
    {
        _time = time;
        _latitude = latitude;
        _longitude = longitude;
        _speed = speed;
        _bearing = bearing;
        _altitude = altitude;
        _hAccuracy = hAccuracy;
        _vAccuracy = vAccuracy;
    }

    /**
     * The great-circle distance in meters between two coordinates given in degrees.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2)
    {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        // Across the antimeridian the difference is near ±360 degrees. Its half-angle sine squared
        // still equals that of the short way: 179 to -179 gives the same result as 2 degrees.
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lng2 - lng1);

        // Haversine formula
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2) +
                   Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // The atan2 form stays accurate for near-antipodal points. One degree of longitude on the
        // equator comes to about 111195 m.
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Whether the pair is a real coordinate: neither is NaN and both are in range.
     */
    public static boolean isValid(double latitude, double longitude)
    {
        // The bounds are inclusive, so the poles and ±180 count as valid.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) &&
               (Math.abs(latitude) <= 90.0) && (Math.abs(longitude) <= 180.0);
    }

    /////////////////////////////////////////////////////////////////////
    // GLocation Interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public long getTime()
    {
        return _time;
    }

    /**
     * The fixes this class carries do not keep the name of their source, so this is null.
     */
    @Override
    public String getProvider()
    {
        // Callers must accept a null provider name.
        return null;
    }

    @Override
    public float getSpeed()
    {
        return _speed;
    }

    @Override
    public float getBearing()
    {
        return _bearing;
    }

    @Override
    public float getAltitude()
    {
        return _altitude;
    }

    @Override
    public float getHAccuracy()
    {
        return _hAccuracy;
    }

    @Override
    public boolean hasHAccuracy()
    {
        // NaN marks a value the source did not supply. Only the horizontal accuracy has a check
        // for it; the other getters hand NaN back as is.
        return !Float.isNaN(_hAccuracy);
    }

    @Override
    public float getVAccuracy()
    {
        return _vAccuracy;
    }

    @Override
    public float distanceTo(GLocation location)
    {
        // Narrowed to float: near 10000 km the steps are about 1 m.
        return (float)distance(_latitude, _longitude, location.getLatitude(), location.getLongitude());
    }

    @Override
    public float distanceTo(GRegion region)
    {
        return (float)distance(_latitude, _longitude, region.getLatitude(), region.getLongitude());
    }

    /////////////////////////////////////////////////////////////////////
    // GLatLng Interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public double getLatitude()
    {
        return _latitude;
    }

    @Override
    public double getLongitude()
    {
        return _longitude;
    }

    @Override
    public int getLatitudeE6()
    {
        // The cast truncates toward zero: 45.1234567 gives 45123456, and -45.1234567 gives
        // -45123456.
        return (int)(_latitude * 1000000.);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1000000.);
    }

    private long _time;
    private double _latitude;
    private double _longitude;
    private float _speed;
    private float _bearing;
    private float _altitude;
    private float _hAccuracy;
    private float _vAccuracy;
}
