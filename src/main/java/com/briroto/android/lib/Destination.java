package com.briroto.android.lib;

/**
 * A place a ticket heads to: a coordinate and an optional name. (0, 0) stands for "no location
 * yet", as a place made by createPlace(0, 0, null) is filled in later.
 */
class Destination implements GPlacePrivate
{
    public Destination(double latitude, double longitude, String name)
    {
        _latitude = latitude;
        _longitude = longitude;
        _name = name;
    }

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
        // Rounds to the nearest micro-degree, e.g. 52.5200004 becomes 52520000.
        return (int)Math.round(_latitude * 1E6);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)Math.round(_longitude * 1E6);
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public boolean hasLocation()
    {
        // Both coordinates must be valid and not exactly (0, 0). A real place at latitude 0,
        // longitude 0 therefore reads as having no location.
        return Location.isValid(_latitude, _longitude) && ((0.0 != _latitude) || (0.0 != _longitude));
    }

    @Override
    public void setLocation(double latitude, double longitude)
    {
        // Nothing is checked here; hasLocation judges the values when asked.
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    private double _latitude;
    private double _longitude;
    private String _name;
}
