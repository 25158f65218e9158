package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

/**
 * A circular region that also holds mutable per-region monitoring state used by the region
 * monitor.
 */
class RegionImpl implements GRegion
{
    public RegionImpl(double latitude, double longitude, double radius, double accuracy, String id)
    {
        _latitude = latitude;
        _longitude = longitude;
        this.radius = radius;
        this.accuracy = accuracy;
        this.id = id;

        // initialize default values for region monitor properties
        earliestTime = Long.MAX_VALUE;
        nearestDistance = Float.MAX_VALUE;
        bestAccuracy = Float.MAX_VALUE;
        entered = false;
        exited = false;

        // initialize the samples with 0s
        samples = new long[SAMPLE_COUNT];
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            samples[i] = 0;
        }
    }

    /////////////////////////////////////////////////////////////////////
    // GRegion Interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public double getRadius()
    {
        return radius;
    }

    @Override
    public double getAccuracy()
    {
        return accuracy;
    }

    @Override
    public String getId()
    {
        return id;
    }

    /////////////////////////////////////////////////////////////////////
    // GLocation Interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasLocation()
    {
        return Location.isValid(_latitude,_longitude);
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
        // Truncates toward zero; for example 47.6062 becomes 47606200.
        return (int)(_latitude * 1000000.);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1000000.);
    }

    /////////////////////////////////////////////////////////////////////
    // GCommon Interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public boolean isEqual(GCommon datum)
    {
        boolean equal = false;
        // Equality is by id only; a non-RegionImpl argument throws ClassCastException.
        RegionImpl that = (RegionImpl)datum;
        if (null != that)
        {
            equal = Helpers.safeEquals(id, that.id);
        }
        return equal;
    }

    @Override
    public void encode(GPrimitive prim, int extra)
    {
        prim.put(Helpers.staticString("lat"), _latitude);
        prim.put(Helpers.staticString("lng"), _longitude);
        prim.put(Helpers.staticString("rds"), radius);
        prim.put(Helpers.staticString("acc"), accuracy);
        // An empty id is left out, so decode then reads whatever getString yields for a missing
        // key.
        if (!Helpers.isEmpty(id))
        {
            prim.put(Helpers.staticString("id"), id);
        }
    }

    /**
     * Only the geometry and id are restored; monitor properties keep their constructor defaults.
     */
    @Override
    public void decode(GPrimitive prim)
    {
        _latitude = prim.getDouble(Helpers.staticString("lat"));
        _longitude = prim.getDouble(Helpers.staticString("lng"));
        radius = prim.getDouble(Helpers.staticString("rds"));
        accuracy = prim.getDouble(Helpers.staticString("acc"));
        id = prim.getString(Helpers.staticString("id"));
    }

    /**
     * The latitude of the region center.
     */
    private double _latitude;

    /**
     * The longitude of the region center.
     */
    private double _longitude;

    /**
     * The radius of the region.
     */
    private double radius;

    /**
     * The accuracy of the region.
     */
    private double accuracy;

    /**
     * The identifier of the region.
     */
    private String id;

    /**
     * Time of the earliest region sample [this is a region monitor property]
     */
    public long earliestTime;

    /**
     * Nearest distance to the center of the region [this is a region monitor property]
     */
    public float nearestDistance;

    /**
     * Accuracy of the most accurate location within the region [this is a region monitor property]
     */
    public float bestAccuracy;

    /**
     * Flag to keep track of region entry [this is a region monitor property]
     */
    public boolean entered;

    /**
     * Flag to keep track of region exit [this is a region monitor property]
     */
    public boolean exited;

    /**
     * Cached samples of the region monitor.
     */
    public long[] samples;
    public static final int SAMPLE_COUNT = 8;
}
