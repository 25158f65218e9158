/*
 * Decides when the user has arrived at monitored regions by combining location updates with a
 * periodic poll. locationChanged and startMonitoring recompute each region's pessimistic distance
 * and deadline in updateDistances. That path and the poll task both run checkRegions, which
 * applies a dwell rule and tells the listener about qualifying regions. Polling starts when a
 * region is added and stops when the last one is removed or the regions are detached. While _poll
 * is set, the task reposts itself on the handler every five seconds.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ProximityProvider implements GProximityProvider
{
    public ProximityProvider(GHandler handler)
    {
        _handler = handler;
        _regions = new GVector<GRegion>();
    }

    @Override
    public void setProximityListener(GProximityListener listener)
    {
        _listener = listener;
    }

    @Override
    public void locationChanged(GLocation location)
    {
        // A null location is still stored, which stops startMonitoring from recomputing distances
        // until a real location arrives.
        _last_location = location;
        if (_last_location != null)
        {
            updateDistances(_last_location);
        }
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        _regions.addElement(region);
        if (_last_location != null)
        {
            updateDistances(_last_location);
        }

        // If we have a region started start monitoring
        if (_regions.size() > 0)
        {
            startPolling();
        }
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        // Add region to monitor
        int count = regions.length();
        for (int i = 0; i < count; ++i)
        {
            GRegion region = regions.at(i);
            _regions.addElement(region);
        }
        if (_last_location != null)
        {
            updateDistances(_last_location);
        }

        // If we have a region started start monitoring
        if (_regions.size() > 0)
        {
            startPolling();
        }
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        // Remove region from monitor
        _regions.removeElement(region);

        // If we have no regions monitor we should stop polling
        if (_regions.size() == 0)
        {
            stopPolling();
        }
    }

    @Override
    public GArray<GRegion> detachRegions()
    {
        stopPolling();
        // Hands over the current vector and starts a fresh empty one. The caller owns the returned
        // regions, and polling stays stopped until monitoring starts again.
        GVector<GRegion> regions = _regions;
        _regions = new GVector<GRegion>();
        return regions;
    }

    private boolean updateDistances(GLocation location)
    {
        long now = Concurrent.getTime();

        int count = _regions.size();
        for (int i = 0; i < count; ++i)
        {
            RegionImpl region = (RegionImpl) _regions.elementAt(i);
            // bestAccuracy is the distance plus the horizontal accuracy when known, the farthest
            // the user may be. nearestDistance keeps the smallest such value seen.
            region.bestAccuracy = location.distanceTo(region);
            if (location.hasHAccuracy())
            {
                region.bestAccuracy += location.getHAccuracy();
            }
            if (region.bestAccuracy < region.nearestDistance)
            {
                region.nearestDistance = region.bestAccuracy;
                // The deadline is reset when the region is not yet entered or the deadline is more
                // than 20000 ahead. It becomes now + 20000 + 1000 for each 1.25 of nearest
                // distance, so a nearest distance of 50 gives now + 60000.
                if (((region.earliestTime - now) > 20000L) || (!region.entered))
                {
                    region.earliestTime = now + 20000L;
                    region.earliestTime += 1000 * (long)(region.nearestDistance / 1.25);
                }
            }
        }

        return checkRegions(now);
    }

    public boolean checkRegions(long now)
    {
        boolean changes = false;
        GVector<GRegion> entered = null;

        int count = _regions.size();
        for (int i = 0; i < count; ++i)
        {
            RegionImpl region = (RegionImpl) _regions.elementAt(i);

            if (region.entered == false)
            {
                // Each sample pairs a tighter distance with a shorter required stay.
                for (int s = 0; s < 8; ++s)
                {
                    // Tier s needs a distance of at most 1000 - 135.71428*s and a continuous stay
                    // of 300000 - 42857.145*s. Tier 0 is 1000 for 300000, and tier 7 is about 50
                    // with about no wait, so the closer the user gets, the sooner entry is
                    // granted.
                    long orignial_dur = (long)(300000.0F - s * 42857.145F);
                    if (region.bestAccuracy <= (1000.0F - s * 135.71428F))
                    {
                        // samples[s] holds when the distance first fell within the tier, with 0
                        // meaning not within. Leaving the tier resets it, so the stay must be
                        // unbroken.
                        if (0 == region.samples[s])
                        {
                            region.samples[s] = now;
                        }
                        if ((now - region.samples[s]) >= orignial_dur)
                        {
                            // Yes, we've been there long enough,
                            region.entered = true;
                            break;
                        }
                    }
                    else
                    {
                        region.samples[s] = 0;
                    }
                }
            }

            // Once entered, a region is collected when its deadline has passed or its distance has
            // grown 500 beyond the nearest seen. Nothing here resets entered, so such a region is
            // collected again on every later check.
            if (region.entered && ((region.earliestTime <= now) || (region.bestAccuracy >= (region.nearestDistance + 500.0F))))
            {
                region.exited = true;

                if (entered == null)
                {
                    entered = new GVector<GRegion>();
                }
                entered.addElement(region);
                changes = true;
            }
        }

        if (entered != null)
        {
            int enter_count = entered.size();
            for (int i = 0; i < enter_count; ++i)
            {
                GRegion region = entered.elementAt(i);
                // Listener calls happen after the scan and loop over the separate entered vector,
                // so a listener that stops monitoring a region does not disturb the loop over
                // _regions.
                if (_listener != null)
                {
                    _listener.regionEntered(region);
                }
            }
        }

        return changes;
    }

    private void startPolling()
    {
        // A second start while a task exists posts nothing.
        if (_poll == null)
        {
            _poll = new MonitorTask(Helpers.wrapThis(this));
            _handler.postDelayed(_poll, POLL_INTERVAL_MS);
        }
    }

    private void stopPolling()
    {
        if (_poll != null)
        {
            _handler.cancel(_poll);
            _poll = null;
        }
     }

    public void reschedulePoll()
    {
        // The task calls this after each check. Once stopPolling has cleared _poll, the chain
        // ends.
        if (_poll != null)
        {
            _handler.postDelayed(_poll, POLL_INTERVAL_MS);
        }
    }

    private static class MonitorTask implements Runnable
    {
        public MonitorTask(ProximityProvider provider)
        {
            _provider = provider;
        }

        @Override
        public void run()
        {
            long now = Concurrent.getTime();
            _provider.checkRegions(now);
            _provider.reschedulePoll();
        }

        private ProximityProvider _provider;
    }

    public static final long POLL_INTERVAL_MS = 5*1000;

    private GProximityListener _listener;
    private GHandler _handler;
    private GLocation _last_location;

    private Runnable _poll;
    private GVector<GRegion> _regions;
}
