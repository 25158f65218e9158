/*
 * Declares the fused location and geofencing operations that the gms6 and gms7 layers implement
 * over Play Services. Fixes are requested with a LocationRequest and delivered to a
 * LocationListener. Geofences go in as Geofence wrappers and are removed either by their request
 * ids or by the PendingIntent they were added with. The outcome of each add and remove is reported
 * as a status code through the listener interfaces declared here.
 */
package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import java.util.List;

/**
 * Fused location and geofencing client; the gms6 and gms7 layers implement it over Play Services.
 */
public abstract class LocationClient
{
    //=========================================================================
    // Inner Interfaces
    //=========================================================================
    public interface GeofencingEvent
    {
        boolean hasError();

        /**
         * 1 entered, 2 exited.
         */
        int getGeofenceTransition();

        List<Geofence> getTriggeringGeofences();
    }

    public interface OnAddGeofencesResultListener
    {
        void onAddGeofencesResult(int statusCode);
    }

    public interface OnRemoveGeofencesResultListener
    {
        /**
         * Removing by request ids reports here; the ids are the ones given to
         * Geofence.Builder.setRequestId.
         */
        void onRemoveGeofencesByRequestIdsResult(int statusCode);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    //=========================================================================
    // Client Methods
    //=========================================================================
    public abstract void connect();

    public abstract void disconnect();

    public abstract void requestLocationUpdates(LocationRequest request, LocationListener listener);

    public abstract void removeLocationUpdates(LocationListener listener);

    /**
     * The last known fix, or null.
     */
    public abstract Location getLastLocation();

    public abstract void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener);

    public abstract void removeGeofences(List<String> geofenceIds, OnRemoveGeofencesResultListener listener);

    /**
     * Removing by PendingIntent reports through onRemoveGeofencesByPendingIntentResult, which also
     * receives that intent.
     */
    public abstract void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener);
}
