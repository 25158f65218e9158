package com.briroto.android.lib;

import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;

/**
 * The location trail of a ticket (or a route): fixes oldest first, trimmed to a time window. It
 * is also what createTrackBuilder hands out.
 */
class TrackImpl implements GTrackPrivate, GTrackBuilder
{
    public TrackImpl()
    {
        _locations = new GLinkedList<GLocation>();
        _newLocations = new GLinkedList<GLocation>();
    }

    @Override
    public int length()
    {
        return _locations.size();
    }

    @Override
    public GLinkedList<GLocation> getLocations()
    {
        // The same list that getLocationsRaw returns, not a copy.
        return _locations;
    }

    @Override
    public GLinkedList<GLocation> getNewLocations()
    {
        return _newLocations;
    }

    /**
     * The length of the trail in metres.
     */
    @Override
    public double getDistance()
    {
        double distance = 0.0;
        GLocation previous = null;
        for (GLocation location : _locations)
        {
            if (null != previous)
            {
                // Straight legs between consecutive fixes are summed. Fewer than two fixes give 0.
                distance += Location.distance(previous.getLatitude(), previous.getLongitude(),
                        location.getLatitude(), location.getLongitude());
            }
            previous = location;
        }
        return distance;
    }

    /**
     * Appends a fix. The time it is added at is not kept: trim goes by the time of the fix.
     */
    @Override
    public void add(GLocation location, long time)
    {
        if (null != location)
        {
            // Fixes are appended unsorted, so trim relies on callers adding them oldest first.
            _locations.addLast(location);
        }
    }

    /**
     * Drops the fixes taken more than trimLength ms before now; keepLast keeps the newest fix
     * whatever its age.
     */
    @Override
    public void trim(long now, boolean keepLast, long trimLength)
    {
        long oldest = now - trimLength;
        int keep = keepLast ? 1 : 0;
        // Stops at the first fix that is recent enough. For example, now 100,000 and trimLength
        // 60,000 drop fixes older than 40,000. With keepLast, one fix stays even if it is older.
        while ((_locations.size() > keep) && (_locations.getFirst().getTime() < oldest))
        {
            _locations.removeFirst();
        }
    }

    /**
     * The list itself, for callers that read or clear it in place.
     */
    @Override
    public GLinkedList<GLocation> getLocationsRaw()
    {
        return _locations;
    }

    /**
     * Replaces the fixes that are new since the last report; the list is copied.
     */
    @Override
    public void setNewLocations(GLinkedList<GLocation> locations)
    {
        // A new list, so later changes to the argument do not reach the track. Null leaves it
        // empty.
        _newLocations = new GLinkedList<GLocation>();
        if (null != locations)
        {
            _newLocations.addAll(locations);
        }
    }

    private GLinkedList<GLocation> _locations;
    private GLinkedList<GLocation> _newLocations;
}
