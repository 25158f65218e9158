/*
 * Reports region entry and exit through LocationManager proximity alerts, with one broadcast
 * receiver and one PendingIntent per region, tracked in a map keyed by region. When location
 * permission is missing, startMonitoring queues the region and posts a single retry task on a
 * Handler, repeating every 15 seconds; once permission is granted, the task re-enters
 * startMonitoring with the queued regions. stopMonitoring both dequeues a pending region and tears
 * down an active alert, and detachRegions stops every active region and returns them.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

import java.util.Enumeration;

/**
 * ProximityProvider implementation based on legacy LocationManager APIs
 */
class LocationManagerProximityProvider implements GProximityProvider
{    
    private static final String REGION_ACTION_PREFIX = "com.briroto.android.hal.proximity.REGION";
    
    private class PendingRegionReceiver extends BroadcastReceiver
    {
        private PendingIntent pendingIntent;
        private GRegion region;
                
        public PendingRegionReceiver(PendingIntent pendingIntent, GRegion region)
        {
            this.pendingIntent = pendingIntent;
            this.region = region;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action this class registers begins with the prefix, so this check only rejects
            // broadcasts not built here.
            if (action.startsWith(REGION_ACTION_PREFIX))
            {                
                if (proximityListener != null)
                {
                    // A missing extra defaults to true, so such a broadcast counts as an entry.
                    if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
                    {
                        proximityListener.regionEntered(region);
                    }
                    else
                    {
                        proximityListener.regionLeft(region);
                    }                      
                }               
            }
        }
        
        public PendingIntent getPendingIntent()
        {
            return pendingIntent;
        }
    };
    
    // Task used to retry the registration in case the location service wasn't available
    // when the regions were initally registered.
    private class RetryRegistrationTask implements Runnable
    {
        private LocationManagerProximityProvider owner;
        
        public RetryRegistrationTask(LocationManagerProximityProvider owner)
        {
            this.owner = owner;
        }

        public void run()
        {
            // Cleared first so that queueAndScheduleRetry can post a new task if permission is
            // still missing.
            pendingRetry = null;
            if (!LocationAvailability.hasLocationPermission(context))
            {
                // still not available, schedule another retry
                queueAndScheduleRetry(owner, null);
            }
            else
            {
                // Each queued region goes through the normal registration path, then the queue is
                // emptied.
                startMonitoring(pendingRegions);
                pendingRegions.clear();
            }            
        }
    };
    
    private Context context;
    private GHashtable<GRegion, PendingRegionReceiver> regionReceivers;
    private LocationManager locationManager;
    
    // Event listener
    private GProximityListener proximityListener;
    
    // Handler for the deferred registration of the regions
    private Handler handler;
    /**
     * Created on first use, so it stays null until some region is queued.
     */
    private GVector<GRegion> pendingRegions;
    /**
     * Non-null only while a retry is posted and has not yet run, which keeps at most one task on
     * the handler.
     */
    private RetryRegistrationTask pendingRetry;
    
    public LocationManagerProximityProvider(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        regionReceivers = new GHashtable<GRegion, PendingRegionReceiver>();
        // A Handler created without a Looper binds to the calling thread's Looper, so retries run
        // on the thread that built the provider.
        handler = new Handler();
    }
    
    public void setProximityListener(GProximityListener proximityListener) 
    {
        this.proximityListener = proximityListener;
    }

    public void startMonitoring(GRegion region) 
    {
        if (!regionReceivers.containsKey(region))
        {
            if (!LocationAvailability.hasLocationPermission(context))
            {
                // Location service is unavailable: queue the region and retry
                // the registration periodically.
                queueAndScheduleRetry(this, region);
            }
            else
            {
                // The count is logged before this region is added.
                Helpers.log(1, "ProximityProvider: startMonitoring: Region Count: " + regionReceivers.size());

                // Create a pending intent for the region and register the receiver
                String regionAction = REGION_ACTION_PREFIX + '_' + region.hashCode();
                Intent intent = new Intent(regionAction);
                // The action includes the region's hashCode, so with request code 0 and no flags
                // each region gets its own PendingIntent only through that distinct action.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                PendingRegionReceiver receiver = new PendingRegionReceiver(pendingIntent, region);
                IntentFilter filter = new IntentFilter(regionAction);
                context.registerReceiver(receiver, filter);

                // Register a proximity alert
                locationManager.addProximityAlert(
                    region.getLatitude(), 
                    region.getLongitude(), 
                    (float) region.getRadius(), 
                    -1, // no expiration
                    pendingIntent);
                // The map entry is made only after the alert is registered, and the containsKey
                // check on it stops a second registration of the same region.
                regionReceivers.put(region, receiver);
            }
        }
    }
    
    public void startMonitoring(GArray<GRegion> regions)
    {        
        for (GRegion region : regions)
        {
            startMonitoring(region);            
        }
    }

    public void stopMonitoring(GRegion region) 
    {
        dequeueRegion(region);
        
        PendingRegionReceiver receiver = regionReceivers.get(region);
        // Without location permission, the alert, receiver and map entry are kept as they are;
        // only the queued copy was removed.
        if (receiver != null && LocationAvailability.hasLocationPermission(context))
        {
            Helpers.log(1, "ProximityProvider: stopMonitoring: Region Count: " + regionReceivers.size());
            
            locationManager.removeProximityAlert(receiver.getPendingIntent());
            context.unregisterReceiver(receiver);
            regionReceivers.remove(region);
        }
    }

    public void locationChanged(GLocation location) 
    {
        // Ignore the location        
    }
    
    public GArray<GRegion> detachRegions()
    {
        // Keys are copied first because stopMonitoring removes entries from the map.
        GVector<GRegion> regions = new GVector<GRegion>(regionReceivers.size());
        
        Enumeration<GRegion> klist = regionReceivers.keys();
        while (klist.hasMoreElements())
        {
            regions.addElement(klist.nextElement());
        }
        
        for (GRegion region : regions)
        {
            stopMonitoring(region);
        }
        
        return regions;
    }
    
    protected void queueAndScheduleRetry(LocationManagerProximityProvider owner, GRegion region)
    {
        if (region != null)
        {
            if (pendingRegions == null)
            {
                pendingRegions = new GVector<GRegion>();
            }
            // A region is queued once, even if startMonitoring is called for it repeatedly.
            if (!pendingRegions.contains(region))
            {
                pendingRegions.add(region);
            }
        }
        
        if (pendingRetry == null)
        {
            pendingRetry = new RetryRegistrationTask(owner);
            // postDelayed returns false when the message cannot be queued, for example if the
            // Looper is quitting; clearing pendingRetry lets a later call try again.
            if (!handler.postDelayed(pendingRetry, 15000))
            {
                pendingRetry = null;
            }                
        }
    }
    
    protected void dequeueRegion(GRegion region)
    {
        if (pendingRegions != null && region != null)
        {
            pendingRegions.remove(region);
        }
        // The retry is cancelled once nothing remains queued, including when no queue was ever
        // created.
        if (pendingRegions == null || pendingRegions.length() == 0)
        {
            if (pendingRetry != null)
            {
                handler.removeCallbacks(pendingRetry);
                pendingRetry = null;
            }
        }
    }
}
