package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * One directions query from an origin to a destination. The job of its source fills in the
 * travel time and the route, and the outcome goes out once on listener 19 (1 succeeded, 2
 * failed).
 */
class DirectionsRequest implements GDirectionsPrivate
{
    /**
     * @param time when the query is made, on the clock of GBriroto.getTime()
     */
    public DirectionsRequest(long time, GLatLng origin, GLatLng destination, int travelMode)
    {
        _sink = new CommonSink(Helpers.staticString("Directions"));
        _time = time;
        _origin = origin;
        _destination = destination;
        _travelMode = travelMode;
    }

    @Override
    public void fetchingStarted(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Outcomes count only after this; succeeded or failed before it are ignored, and _briroto
        // is the SDK the event goes to.
        _fetching = true;
    }

    public GLatLng getOrigin()
    {
        return _origin;
    }

    @Override
    public GLatLng getDestination()
    {
        return _destination;
    }

    public int getTravelMode()
    {
        return _travelMode;
    }

    /**
     * The travel time in milliseconds from the origin, as of getEtaTs; 0 until known.
     */
    @Override
    public long getEta()
    {
        return _eta;
    }

    /**
     * When the travel time applies: the time of the query.
     */
    @Override
    public long getEtaTs()
    {
        return _etaTs;
    }

    /**
     * The route, or null until known.
     */
    @Override
    public GTrack getTrack()
    {
        return _track;
    }

    /**
     * Called by the source's job on the handler; only the first outcome counts.
     *
     * @param eta the travel time in milliseconds
     * @param path the points of the route from the origin to the destination
     */
    public void succeeded(long eta, GArray<GLocation> path)
    {
        // Only the first outcome is applied; later succeeded or failed calls do nothing.
        if (_fetching)
        {
            _fetching = false;
            _eta = eta;
            // The ETA is stamped with the query time, not the time the reply came.
            _etaTs = _time;
            GTrackPrivate route = new TrackImpl();
            for (int i = 0, length = path.length(); i < length; i++)
            {
                GLocation point = path.at(i);
                // Each point keeps its own time, as straightPath or readPath set it relative to
                // the query time.
                route.add(point, point.getTime());
            }
            _track = route;
            Debug.log(3, "[DirectionsRequest] eta:" + eta + " points:" + path.length());
            // Code 1 with this request as extra, so listeners read the ETA and track from it.
            eventsOccurred(_briroto, 19, 1, Helpers.wrapThis(this));
        }
    }

    public void failed()
    {
        if (_fetching)
        {
            _fetching = false;
            Debug.log(4, "[DirectionsRequest] failed");
            // Code 2; the ETA stays 0 and the track null.
            eventsOccurred(_briroto, 19, 2, Helpers.wrapThis(this));
        }
    }

    /**
     * A straight path from the origin to the destination.
     */
    public GArray<GLocation> straightPath(long eta)
    {
        GVector<GLocation> path = new GVector<GLocation>(2);
        path.addElement(point(_origin.getLatitude(), _origin.getLongitude(), _time));
        // The destination is reached at the query time plus the ETA. E.g. a query at 1000 with an
        // ETA of 600000 gives times 1000 and 601000.
        path.addElement(point(_destination.getLatitude(), _destination.getLongitude(), _time + eta));
        return path;
    }

    /**
     * The route points of a source's reply, an array of {lat, lng}, each timed by its share of
     * the distance; null when there are fewer than two.
     */
    public GArray<GLocation> readPath(GPrimitive points, long eta)
    {
        // Null points or fewer than two entries give null, so the caller can fall back.
        GArray<GPrimitive> array = (null != points) ? points.getArray() : null;
        if ((null == array) || (array.length() < 2))
        {
            return null;
        }

        // Length of the whole path first, to time each point
        double total = 0;
        // Summed in the same order as along below, so the last point gets exactly the query time
        // plus eta.
        for (int i = 1, length = array.length(); i < length; i++)
        {
            total += distance(array.at(i - 1), array.at(i));
        }

        GVector<GLocation> path = new GVector<GLocation>(array.length());
        double along = 0;
        for (int i = 0, length = array.length(); i < length; i++)
        {
            if (i > 0)
            {
                along += distance(array.at(i - 1), array.at(i));
            }
            // Time grows with the share of distance covered. E.g. legs of 1 km then 2 km with an
            // ETA of 600000 give offsets 0, 200000 and 600000. If all points coincide, every point
            // gets the query time.
            long offset = (total > 0) ? (long)(eta * (along / total)) : 0;
            GPrimitive p = array.at(i);
            path.addElement(point(p.getDouble(Helpers.staticString("lat")), p.getDouble(Helpers.staticString("lng")), _time + offset));
        }
        return path;
    }

    private static double distance(GPrimitive a, GPrimitive b)
    {
        return Location.distance(a.getDouble(Helpers.staticString("lat")), a.getDouble(Helpers.staticString("lng")),
                b.getDouble(Helpers.staticString("lat")), b.getDouble(Helpers.staticString("lng")));
    }

    private static GLocation point(double latitude, double longitude, long time)
    {
        // Only time and position are known; the five other values are NaN.
        return new Location(time, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    //------------------------------------------------------------------------
    // GEventSink
    //------------------------------------------------------------------------
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Events go out with this request as their source.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private CommonSink _sink;
    private GBrirotoPrivate _briroto;
    private long _time;
    private GLatLng _origin;
    private GLatLng _destination;
    private int _travelMode;
    private boolean _fetching;
    private long _eta;
    private long _etaTs;
    private GTrack _track;
}
