package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;

/**
 * Example receiver for proximity alert events. Events are only handled here
 * while no GBriroto instance is active.
 */
public class ProximityReceiver extends BroadcastReceiver
{
    /**
     * ACTION_APP_REGION forwards events within this package. ACTION_HAL_REGION carries the
     * geofencing event that handleGeofenceEvent parses.
     */
    public static final String ACTION_APP_REGION = "com.briroto.android.app.proximity.REGION";
    public static final String ACTION_HAL_REGION = "com.briroto.android.hal.proximity.REGION";
    public static final String EXTRA_REGION_ID = "region_id";
    public static final String EXTRA_TRANSITION = "transition";


    /**
     * Create new receiver.
     */
    public ProximityReceiver()
    {
        // Make sure Google Play Services are initialized
        GooglePlayServicesUtil.init();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every exception is swallowed, so a malformed intent never crashes the receiver.
        try
        {
            // We only want to handle this event if an app isn't active.  In most cases those will be handled
            // directly and the information will come to us from the app.
            if (ACTION_HAL_REGION.equals(intent.getAction()) && (BrirotoService._briroto == null))
            {
                // When an instance is active, its own path handles these events, so they are
                // skipped here.
                handleGeofenceEvent(context, intent);
            }
        }
        catch (Throwable tr)
        {
            // Do nothing
        }
    }

    private void handleGeofenceEvent(Context context, Intent intent)
    {
        // Tease out the geofencing event from the incoming intent
        LocationClient.GeofencingEvent geofenceEvent =
            GooglePlayServicesUtil.getGeofencingEventFromIntent(context, intent);

        // Early out on null or error
        if ((geofenceEvent == null) || geofenceEvent.hasError())
        {
            return;
        }

        // Is this an event we care about? (1 = enter, 2 = exit)
        int transition = geofenceEvent.getGeofenceTransition();
        // The transition is treated as bit flags, 1 for enter and 2 for exit. A value with neither
        // bit set, such as 4, is ignored.
        if ((transition & 3) == 0)
        {
            return;
        }

        // We only care about ENTER and EXIT.
        List<Geofence> triggered = geofenceEvent.getTriggeringGeofences();
        // Report 1 when the region was entered, 2 otherwise
        int state =
            ((1 == transition)
            ? 1
            : 2);
        // state is 1 only when transition is exactly 1. An exit, 2, and also a combined 3 both
        // report 2. Each triggering geofence gets its own broadcast.
        for (int i = 0; i < triggered.size(); i++)
        {
            // We need to let the main App know about the event, then it'll register any listeners and pass along the event
            String regionId = triggered.get(i).getRequestId();
            sendRegionBroadcast(context, regionId, state);
        }
    }
    private void sendRegionBroadcast(Context context, String regionId, int state)
    {
        // Send the region event along to the app
        Intent newIntent = new Intent(ACTION_APP_REGION);
        // Keep the broadcast within our own package
        newIntent.setPackage(context.getPackageName());
        // The receiving side reads these two extras back in propagateGeofence.
        newIntent.putExtra(EXTRA_REGION_ID, regionId);
        newIntent.putExtra(EXTRA_TRANSITION, state);
        context.sendBroadcast(newIntent);
    }

    public static void propagateGeofence(Intent intent, GBriroto briroto)
    {
        try
        {
            if (ACTION_APP_REGION.equals(intent.getAction()))
            {
                // Propagate the event if we're ready
                String regionId = intent.getStringExtra(EXTRA_REGION_ID);
                // A missing transition extra yields -1, which is passed to handleGeofence
                // unchanged.
                int state = intent.getIntExtra(EXTRA_TRANSITION, -1);
                GLocationManager lm = briroto.getLocationManager();
                // If no location manager is available yet, the event is dropped, not queued.
                if (null != lm)
                {
                    lm.handleGeofence(regionId, state);
                }
            }
        }
        catch (Throwable tr)
        {
            // Do nothing
        }
    }
}
