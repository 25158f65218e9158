package com.briroto.android.hal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.LocationClient;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;
import com.briroto.android.lib.Debug;

/**
 * Location provider backed by the Play services location client. Updates are requested only after
 * the client connects and location permission is granted. Its state comes from permission and
 * system settings, not from sub-providers.
 */
class LocationProviderFuse implements GLocationProvider, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
    /**
     * Any throwable from the checks yields false. All three checks must pass, with 4000000 passed
     * as the minimum version.
     */
    public static boolean isSupported(Context context)
    {
        boolean supported = false;
        try {
            if (GooglePlayServicesUtil.isSupported(context) &&
                GooglePlayServicesUtil.isVersionSupported(context, 4000000) &&
                GooglePlayServicesUtil.isLocationSupported(context))
            {
                supported = true;
            }
        } catch (Throwable t) {}
        return supported;
    }

    /**
     * Create an instance of the Fused Location Provider
     * @param context current application context
     */
    public LocationProviderFuse(Context context)
    {
        // Store context
        this.context = context;

        // Set initial state
        state = 1;

        // Apply default profile settings
        connected      = false;
        // The request is built now but not sent. connected is false, so restartUpdates skips it
        // until onConnected sends it.
        applyProfile(LocationAvailability.createProfile(3));
    }
    
    /**
     * Start the location provider, if not already started
     * 
     * See GLocationProvider.start()
     */
    @Override
    public void start()
    {
        if (null == locationClient)
        {
            // Connecting is asynchronous. isStarted is true from here on, but updates start only
            // in onConnected.
            locationClient = GooglePlayServicesUtil.createLocationClient(context, this, this);
            locationClient.connect();
        }
    }
    
    /**
     * Stop the location provider, if currently started
     * 
     * See GLocationProvider.stop()
     */
    @Override
    public void stop() {
        if (null != locationClient) {
            // Remove any updates.
            locationClient.disconnect();
            // Clearing the client makes a pending permission retry skip its request.
            locationClient = null;
            connected = false;
        }
    }
    
    /**
     * Return whether or not the location provider has been started.
     * 
     * See GLocationProvider.isStarted()
     */
    @Override
    public boolean isStarted()
    {
        // True between start and stop, even while still connecting or after a failed connection.
        return (null != locationClient);
    }

    /**
     * Return the last known location.
     * 
     * See GLocationProvider.getLastKnownLocation()
     */
    @Override
    public GLocation getLastKnownLocation()
    {
        // Default location
        GLocation gl =null;

        // If everything is good, let's try to get the last known location.
        if (null != locationClient && connected) {
            // Make sure we have permission to get last location.
            if (LocationAvailability.hasLocationPermission(context))
            {
                // Comes from the location client only. The result is null when not connected, not
                // permitted, or when no fix is cached.
                Location location = locationClient.getLastLocation();
                if (location != null)
                {
                    gl = LocationAvailability.toGLocation(location);
                }
            }
        }
            
        return gl;
    }
    
    /**
     * Sets which location listener the provider should notify for all location
     * changes.
     * 
     * See GLocationProvider.setLocationListener()
     */
    @Override
    public void setLocationListener(GLocationListener listener)
    {
        locationListener = listener;
    }
    
    /**
     * Applies a new configuration for Geolocation
     * 
     * See GLocationProvider.applyProfile()
     */
    @Override
    public void applyProfile(GLocationProfile profile) {
        // check for null profile.  this indicates we should use the default profile
        if (null == profile) {
            // A null profile means profile 3 from LocationAvailability.createProfile.
            profile = LocationAvailability.createProfile(3);
        }

        // build location request
        locationRequest = createRequest(profile);

        // restart updates with the new profile
        restartUpdates();
    }

    /**
     * Restart the request location updates.
     */
    protected void restartUpdates() {
        // Skip unless we are connected and have the permissions.
        if (LocationAvailability.hasLocationPermission(context) && connected) {
            // Sends the request built from the latest profile. Before connecting this is skipped,
            // and onConnected sends it instead.
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    /**
     * Create a new location request given the supplied profile.
     * @param profile Location profile
     * @return Location request instance
     */
    protected LocationRequest createRequest(GLocationProfile profile) {
        // build location request
        LocationRequest request = LocationRequest.create();
        // Only priority and frequency are used. The profile's source, distance and mode have no
        // effect on this provider.
        request.setPriority(profile.getPriority());
        request.setInterval(profile.getFrequency());

        // return request
        return request;
    }

    /**
     * Sets the location provider state.
     *
     * @param  newState  New state.
     */
    protected void setState(int newState)
    {
        if (newState != state) {
            state = newState;
            if (null != locationListener) {
                locationListener.stateChanged(state);
            }
        }
    }

    /**
     * Update the current state
     */
    private void updateState()
    {
        // The state is 3 when location is both permitted and enabled in system settings, and 2
        // otherwise. It is recomputed only on a location, connection or disconnection event and
        // after a permission retry.
        boolean permitted = LocationAvailability.hasLocationPermission(context);
        boolean enabled   = isLocationEnabled();
        if (permitted && enabled) {
            setState(3);
        } else {
            setState(2);
        }
    }

    /**
     * Checks the system location settings.
     * @return True if location is enabled.
     */
    private boolean isLocationEnabled() {
        String locationProviders;
        boolean isEnabled = false;

        // From KitKat, any location mode other than off counts as enabled, even one without GPS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                    return isEnabled;
                }
                return true;
            } catch (Settings.SettingNotFoundException e) {
                // Fall back to the list of allowed providers.
            }
        }

        // Used on older releases or when the mode setting is missing. Location counts as enabled
        // only if the allowed list names GPS, so network-only location counts as disabled.
        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
            isEnabled = true;
        }
        return isEnabled;
    }

    /**
     * Start the timer that waits to re-attempt starting the provider if it was
     * unable to be started due to lack of permissions.
     *
     * @param provider Location provider instance.
     */
    protected void startPermissionTimer(GLocationProvider provider) {
        if (null == permissionTimer) {
            Debug.log(1, "[LocationProvider] Starting permission timer");

            permissionTimer = new PermissionTimer(provider);
            // Created on first use, on the thread that schedules the first retry; that thread
            // needs a Looper.
            if (null == handler) {
                handler = new Handler();
            }
            if (!handler.postDelayed(permissionTimer, (long) (1000L * 15))) {
                permissionTimer = null;
            }
        }
    }

    /**
     * Stop the permission timer.
     */
    protected void stopPermissionTimer() {
        if (null != permissionTimer) {
            Debug.log(1, "[LocationProvider] Stopping permission timer");

            // A non-null permissionTimer means startPermissionTimer has already created the
            // handler.
            handler.removeCallbacks(permissionTimer);
            permissionTimer = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //                              LocationListener                              //
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Called on client location update event
     * @param location new location
     */
    @Override
    public void onLocationChanged(Location location) {
        // Report location
        if (null != locationListener)
        {
            // Fixes are passed on without isBetterLocation filtering. updateState runs first, so a
            // state change reaches the listener before the location does.
            GLocation glocation = LocationAvailability.toGLocation(location);

            // Update state
            updateState();

            // Notify manager
            locationListener.locationChanged(glocation);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //                       GooglePlayServicesClient.ConnectionCallbacks         //
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Called when the location client has successfully connected to the Google Play Services API
     *
     * @param bundle bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        // We are now connected
        connected = true;
        // Set first so that getLastKnownLocation and restartUpdates work from here on.
        updateState();

        // Ensure we have permission to obtain location.
        if (!LocationAvailability.hasLocationPermission(context)) {
            // Without permission the request waits for the retry timer, which sends it once
            // permission is granted.
            startPermissionTimer(this);
        } else {
            // Start the periodic location updates
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    /**
     * Called when the location client has been disconnected from the Google Play Services API
     */
    @Override
    public void onDisconnected() {
        // The state is recomputed from permission and settings, not from the connection.
        updateState();
        stopPermissionTimer();
        connected = false;
    }

    /**
     * Network lost will call this
     */
    @Override
    public void onNetworkLost() {
        // Only the flag changes; no state change is reported.
        connected = false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //                   GooglePlayServicesClient.OnConnectionFailedListener      //
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Called when the location client has not connected to the Google Play Services API
     * @param when connection result
     */
    @Override
    public void onConnectionFailed(ConnectionResult when) {
        updateState();
    }

    @Override
    public String toString() {
        return "com.briroto.android.hal.LocationProviderFuse";
    }

    /**
     * Location client.
     */
    private LocationClient locationClient;

    /**
     * Location request.
     */
    private LocationRequest locationRequest;

    /**
     * Location listener.
     */
    private GLocationListener locationListener;

    /**
     * Application context for this provider.
     */
    private Context context;

    /**
     * Runnable which may be used to reattempt start, in case user has not yet
     * granted location permission.
     */
    private PermissionTimer permissionTimer;

    /**
     * Handler to allow scheduling of events.
     */
    private Handler handler;

    /**
     * Current state of the provider.
     */
    private int state;

    /**
     * Track whether we are connected to the API
     */
    private boolean connected;

    private class PermissionTimer implements Runnable {

        private GLocationProvider target;

        public PermissionTimer(GLocationProvider provider) {
            target = provider;
        }

        @Override
        public void run() {
            Debug.log(1, "[PermissionTimer] Permission timer fired");

            // Clear timer instance.
            permissionTimer = null;

            // Attempt to start the provider.
            if (!LocationAvailability.hasLocationPermission(context)) {
                startPermissionTimer(target);
            } else {
                // Ensure that we can continue.
                if (locationClient != null) {
                    // The client is null if stop ran while this retry was pending. The state is
                    // updated either way.
                    locationClient.requestLocationUpdates(locationRequest, LocationProviderFuse.this);
                }
                updateState();
            }
        }
    }
}
