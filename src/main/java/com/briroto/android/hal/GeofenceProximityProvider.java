/*
 * Reports entering and leaving circular regions through Google Play Services geofencing. Regions
 * are kept in a map keyed by id. The first startMonitoring call creates the location client and
 * registers a broadcast receiver; because connecting is asynchronous, the fences are actually
 * submitted in onConnected, which sends every stored region at once, while regions added after
 * connecting are submitted one by one. All fences share one PendingIntent, whose broadcast reaches
 * GeofenceEventReceiver, which maps the ids of triggering fences back to regions and calls the
 * listener; removing the last region unregisters the receiver and drops the client.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;
import java.util.Vector;

/**
 * ProximityProvider implementation based on Google Play Services and geofence APIs.
 */
class GeofenceProximityProvider implements GProximityProvider,
                                           GooglePlayServicesClient.ConnectionCallbacks,
                                           GooglePlayServicesClient.OnConnectionFailedListener,
                                           LocationClient.OnAddGeofencesResultListener,
                                           LocationClient.OnRemoveGeofencesResultListener
{
    private class GeofenceEventReceiver extends BroadcastReceiver
    {
        public GeofenceEventReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any exception while reading the event is swallowed, so a malformed or unexpected
            // broadcast does not propagate out of onReceive.
            try
            {
                String action = intent.getAction();
                if ((action.startsWith(REGION_ACTION_PREFIX)) && 
                    (proximityListener != null))
                {
                    LocationClient.GeofencingEvent event = GooglePlayServicesUtil.getGeofencingEventFromIntent(context, intent);
                    if ((event != null) && (!event.hasError()))
                    {
                        // only enter (1) and exit (2) transitions are relevant
                        int transition = event.getGeofenceTransition();
                        // The mask only filters out values with neither low bit set; the branches
                        // below still need an exact match, so a transition of 3 passes this check
                        // yet notifies nothing.
                        if ((transition & 3) != 0)
                        {
                            List<Geofence> fences = event.getTriggeringGeofences();
                            for (int i = 0; i < fences.size(); i++)
                            {
                                String id = fences.get(i).getRequestId();                                
                                // Fences whose id is no longer in the map, such as ones removed
                                // while a broadcast was in flight, are skipped.
                                GRegion region = regions.get(id);
                                if (region != null)
                                {
                                    if (1 == transition)
                                    {
                                        proximityListener.regionEntered(region);
                                    }
                                    else if (2 == transition)
                                    {
                                        proximityListener.regionLeft(region);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable ignore)
            {
            }
        }
    }
    
    private static final String REGION_ACTION_PREFIX = "com.briroto.android.hal.proximity.REGION";
        
    /**
     * Geofencing is used only when Play Services is present, supports geofencing, and the app
     * holds fine location permission; all three must hold.
     */
    public static boolean isSupported(Context context)
    {
        return GooglePlayServicesUtil.isSupported(context) && 
               GooglePlayServicesUtil.isGeofencingSupported(context) &&
               AndroidContextHolder.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
    
    private Context context;
    private GHashtable<String, GRegion> regions;
    private String regionAction;
    /**
     * One shared PendingIntent identifies every fence this provider adds; it is created once in
     * the constructor.
     */
    private PendingIntent pendingIntent;
    
    // Event listener
    private GProximityListener proximityListener;
    
    private LocationClient locationClient;
    private GeofenceEventReceiver geofenceReceiver;
    // Whether the location client is connected
    private boolean connected;
    
    public GeofenceProximityProvider(Context context)
    {
        this.context = context;
        regions = new GHashtable<String, GRegion>();
        connected = false;
        regionAction = getRegionAction(context);
        // The context field must be assigned before this call, because createPendingIntent reads
        // the field rather than its parameter.
        pendingIntent = createPendingIntent(context, regionAction);
    }
    
    public void setProximityListener(GProximityListener proximityListener) 
    {
        this.proximityListener = proximityListener;
    }

    public void startMonitoring(GRegion region) 
    {
        if (!regions.contains(region))
        {
            String id = region.getId();
            // The region is stored before connecting so that onConnected, if it fires later,
            // includes it in addAllGeofences.
            regions.put(id, region);
            connect();
            // On the first call the client has only just started connecting, so connected is still
            // false and the fence is left for onConnected to submit.
            if (connected)
            {
                Vector<Geofence> fences = new Vector<Geofence>(1);
                Geofence fence = buildGeofence(region);
                fences.addElement(fence);
                locationClient.addGeofences(fences, pendingIntent, this);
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
        // When not connected, nothing is removed from the client here, but the region is still
        // dropped from the map below.
        if (connected)
        {
            Vector<String> fences = new Vector<String>(1);
            fences.addElement(region.getId());                
            locationClient.removeGeofences(fences, this);
        }
        regions.remove(region.getId());
        // Once the last region is gone, the receiver and client are released; a later
        // startMonitoring creates them again.
        if (regions.size() == 0)
        {
            disconnect();
        }
    }

    public void locationChanged(GLocation location) 
    {        
    }
    
    public GArray<GRegion> detachRegions()
    {
        // Regions are copied out first because stopMonitoring removes entries from the map, which
        // would disturb iteration over its values.
        GVector<GRegion> detachList = new GVector<GRegion>(regions.size());
        for (GRegion region : regions.values())            
        {
            detachList.addElement(region);
        }
        for (GRegion region : detachList)
        {
            stopMonitoring(region);
        }
        return detachList;
    }
        
    private void connect()
    {
        // Each resource is created only if absent, so repeated calls from startMonitoring do not
        // create a second client or register the receiver twice.
        if (locationClient == null)
        {
            locationClient = GooglePlayServicesUtil.createLocationClient(context, this, this);
            locationClient.connect();
        }
        if (geofenceReceiver == null)
        {
            geofenceReceiver = new GeofenceEventReceiver();
            context.registerReceiver(geofenceReceiver, new IntentFilter(regionAction));            
        }
    }
    
    private void disconnect()
    {
        if (geofenceReceiver != null)
        {
            context.unregisterReceiver(geofenceReceiver);
            geofenceReceiver = null;
        }
        if (locationClient != null)
        {
            locationClient.disconnect();
            locationClient = null;
            // Clearing connected here means startMonitoring will wait for the next onConnected
            // before submitting fences.
            connected = false;
        }
    }
    
    private String getRegionAction(Context context)
    {
        // The context is not used; the action is the bare prefix, which is the same string matched
        // by the receiver's filter and its startsWith check.
        return REGION_ACTION_PREFIX;
    }
    
    private PendingIntent createPendingIntent(Context context, String action)
    {
        Intent intent = new Intent(action);
        intent.setPackage(this.context.getPackageName());
        // Lets the broadcast reach the package even when it is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Request code 0 with the same action yields the same PendingIntent each time;
        // FLAG_UPDATE_CURRENT keeps that existing intent and replaces its extras.
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private Geofence buildGeofence(GRegion region)
    {
        Geofence.Builder b = new Geofence.Builder();
        // The radius is narrowed to float for the builder.
        b.setCircularRegion(region.getLatitude(), region.getLongitude(), (float) region.getRadius());
        b.setRequestId(region.getId());
        // never expires
        b.setExpirationDuration(-1L);
        // enter and exit transitions
        b.setTransitionTypes(3);
        return b.build();
    }
    
    private void addAllGeofences()
    {
        int expectedSize = regions.size();
        // With no regions nothing is sent, so a connection that completes after all regions were
        // removed adds no fences.
        if (expectedSize != 0)
        {
            Vector<Geofence> fences = new Vector<Geofence>(expectedSize);
            for (GRegion region : regions.values())
            {
                Geofence fence = buildGeofence(region);
                fences.addElement(fence);
            }
            // All stored regions go in one request, so any fence already submitted with the same
            // id is sent to the client again.
            locationClient.addGeofences(fences, pendingIntent, this);            
        }
    }
                                             
    /* Google Play Services LocationClient.OnAddGeofencesResultListener */
    
    public void onAddGeofencesResult(int statusCode)
    {
        switch (statusCode) 
        {
            default:
            {
                break;
            }
        }
    }
    
    /* Google Play Services LocationClient.OnRemoveGeofencesResultListener */
    
    public void onRemoveGeofencesByRequestIdsResult(int statusCode) 
    {
    }
    
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) 
    {
    }
    
    /* Google Play Services GooglePlayServicesClient.ConnectionCallbacks */
    
    @Override
    public void onConnected(Bundle connectionHint) 
    {
        // Set before addAllGeofences so that any startMonitoring call after this point submits its
        // fence directly.
        connected = true;
        addAllGeofences();
    }
    
    @Override
    public void onDisconnected() 
    {
        // Regions stay in the map while disconnected.
        connected = false;
    }
        
    /* Google Play Services GooglePlayServicesClient.OnConnectionFailedListener */

    public void onConnectionFailed(ConnectionResult result) 
    {
    }

    @Override
    public void onNetworkLost() 
    {
        // After a lost network the stored regions are only resent when a later onConnected runs
        // addAllGeofences.
        connected = false;
    }
}
