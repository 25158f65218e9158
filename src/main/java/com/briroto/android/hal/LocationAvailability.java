package com.briroto.android.hal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LocationProfile;

import java.util.Iterator;

/**
 * Location provider built on the platform LocationManager. It can listen to the network, GPS and
 * passive providers at once and filters their fixes through isBetterLocation. It folds the network
 * and GPS states into one state for the listener. A GPS fix holds network updates off until the
 * GPS idle timer gives up on GPS.
 */
class LocationAvailability implements GLocationProvider {

    /**
     * Two minutes (1000 * 60 * 2 = 120000 ms). A fix more than this much newer than the last
     * reported one always wins. A fix more than this much older always loses.
     */
    private static final int MAX_AGE_MS = 1000 * 60 * 2;

    public static final int SOURCE_NONE = 0;

    public static final int PRIORITY_NONE = 0;

    public static final int STATE_IDLE = 0;
    public static final int STATE_NONE = 0;

    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 0;

    /**
     * Location provider profile for this instance.
     */
    private GLocationProfile profile;

    /**
     * Application context for this provider.
     */
    private Context context;

    /**
     * Timeout timer for gps failures.
     */
    private GpsIdleTimer gpsIdleTimer;

    /**
     * Runnable which may be used to reattempt start, in case user has not yet
     * granted location permission.
     */
    private PermissionTimer permissionTimer;

    /**
     * Is the network provider enabled?  If so, should we listen to it.
     */
    private boolean networkEnabled;

    /**
     * Is the gps provider enabled?  If so, should we listen to it.
     */
    private boolean gpsEnabled;

    /**
     * Is the passive provider enabled?  If so, should we listen to it.
     */
    private boolean passiveEnabled;

    /**
     * Tracks whether GPS is currently reporting a fix.
     */
    private boolean gpsFixed;

    /**
     * Last reported location.
     */
    private Location lastLocation;

    /**
     * Listener to send updates to.
     */
    private GLocationListener locationListener;

    /**
     * Location manager object for this provider.
     */
    private LocationManager locationManager;

    /**
     * Native provider listener which should be started for the network
     * provider, if available.
     */
    private NetworkListener networkProvider;

    /**
     * Native provider listener which should be started for the gps
     * provider, if available.
     */
    private GpsListener gpsProvider;

    /**
     * Native provider listener which should be started for the passive
     * provider, if available.
     */
    private PassiveListener passiveProvider;

    /**
     * Handler to allow scheduling of events.
     */
    private Handler handler;

    /**
     * Current state of the provider.
     */
    private int state;

    /**
     * State of the network provider
     */
    private int networkState;

    /**
     * State of the GPS provider.
     */
    private int gpsState;

    /**
     * Creates location provider object.
     *
     * @param context  Application context.
     */
    public LocationAvailability(Context context) {
        // Store context.
        this.context = context;

        // Set initial state.
        state = 1;
        // Both sub-provider states start equal to state, so updateState keeps yielding 1 until a
        // callback moves one of them.
        networkState = 1;
        gpsState = 1;

        // Create a handler with which to dispatch asynchronous actions.
        handler = new Handler();

        // Initialize last reported location.
        lastLocation = null;

        // Cleared so startNetwork is not blocked before the first GPS fix.
        gpsFixed = false;

        // Apply default profile settings.
        applyProfile(null);
    }

    /**
     * @see com.briroto.android.core.GLocationProvider#start
     */
    @Override
    public void start() {
        // A non-null locationManager is what marks this provider as started, so repeated calls do
        // nothing once it is running.
        if (null == locationManager) {
            // Ensure we have permission to obtain location.
            if (!hasLocationPermission(context)) {
                // Leaves locationManager null, so isStarted stays false. The timer calls start
                // again after 15 seconds and keeps rescheduling until permission is granted.
                startPermissionTimer(this);
                return;
            }

            // Attempt actual startup.
            try {
                // Obtain the system location manager.
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                // Request location updates.
                startGps();
                startNetwork();
                startPassive();
            } catch (Throwable ignored) {
                // Any failure, including a partial start where some listeners were already
                // registered, goes through stop. That leaves the provider fully stopped, so start
                // can be retried.
                Debug.ex(ignored, false);

                // If starting updates failed for any reason, make sure all updates are stopped.
                stop();
            }
        }
    }

    /**
     * @see com.briroto.android.core.GLocationProvider#stop
     */
    @Override
    public void stop() {
        // Disable permission timer.
        stopPermissionTimer();

        // Continue if the location manager is available.
        if (null != locationManager) {
            // Disable callback.
            try {
                // Stop the network provider if applicable.
                stopNetwork();

                // Stop the GPS provider if applicable.
                stopGps();

                // Stop the passive provider if applicable.
                stopPassive();
            } catch (Throwable ignored) {
                // Each listener already catches its own removeUpdates failure. locationManager is
                // cleared below whatever is caught here.
                Debug.ex(ignored, false);
            }

            // Clear reference to the location manager.
            locationManager = null;
        }
    }

    /**
     * @see com.briroto.android.core.GLocationProvider#isStarted
     */
    @Override
    public boolean isStarted()
    {
        // Started only means the system LocationManager was obtained. It does not imply that a fix
        // has arrived or that any sub-provider is listening.
        return (locationManager != null);
    }
    
    /**
     * See GLocationProvider.setLocationListener()
     *
     * @see com.briroto.android.core.GLocationProvider
     */
    @Override
    public void setLocationListener(GLocationListener listener)
    {
        // May be null. reportLocation then rejects every fix, and setState skips notification.
        locationListener = listener;
    }

    /**
     * See GLocationProvider.getLastKnownLocation()
     *
     * @see com.briroto.android.core.GLocationProvider
     */
    @Override
    public GLocation getLastKnownLocation() {
        // Make sure we have permission to get last location.
        if (!hasLocationPermission(context)) {
            // Without permission the result is null rather than a cached fix.
            return null;
        }

        Location lastLoc = null;
        try {
            // Fetched fresh rather than taken from the field, so this works whether or not the
            // provider has been started.
            LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are queried. The best of their cached fixes is chosen with
            // the same rules used for live updates.
            Iterator<String> iter = locManager.getProviders(true).iterator();
            while (iter.hasNext()) {
                Location currLoc = locManager.getLastKnownLocation(iter.next());
                if (null != currLoc && isBetterLocation(currLoc, lastLoc)) {
                    lastLoc = currLoc;
                }
            }
        } catch (Throwable ignored) {
        }
        // A failure while querying keeps whichever fix was best so far. The result is null when no
        // provider had a cached fix.
        return (null == lastLoc) ? null : toGLocation(lastLoc);
    }

    /**
     * Applies the profile for this location provider.
     *
     * @param profile  Profile definition.
     */
    @Override
    public void applyProfile(GLocationProfile profile) {
        // Kept for startGps, which reads frequency and distance from it on every restart.
        this.profile = profile;

        if (this.profile != null) {
            int source = this.profile.getSource();
            // Source bits: 1 is network, 2 is GPS, 4 is passive. The value 3 used by createProfile
            // enables network and GPS but not passive.
            networkEnabled = (0 != (source & 1));
            gpsEnabled     = (0 != (source & 2));
            passiveEnabled = (0 != (source & 4));
        }
        else {
            // With a null profile, network and GPS are on and passive is off. startGps then falls
            // back to 0 for frequency and distance.
            networkEnabled = true;
            gpsEnabled     = true;
            passiveEnabled = false;
        }

        // Restart providers with the new settings.
        restartProviders();
    }

    /**
     * Creates a profile for the specified level of detail.
     *
     * @param   profileId  ID of the profile to create.
     *
     * @return  Profile instance.
     */
    public static GLocationProfile createProfile(int profileId) {
        // Ids outside 0 to 3 fall through the switch and return null.
        LocationProfile ret = null;
        switch (profileId) {
            // All four profiles use source 3, priority 100 and zero distance and frequency.
            // Profile 0 differs only in using mode 1.
            case 0:
                ret = new LocationProfile();
                ret.setProfile        (profileId);
                ret.setMode           (1);
                ret.setSource         (3);
                ret.setPriority       (100);
                ret.setDistance       (0);
                ret.setFrequency      (0);
                break;
            case 1:
                ret = new LocationProfile();
                ret.setProfile        (profileId);
                ret.setMode           (0);
                ret.setSource         (3);
                ret.setPriority       (100);
                ret.setDistance       (0);
                ret.setFrequency      (0);
                break;
            case 2:
                ret = new LocationProfile();
                ret.setProfile        (profileId);
                ret.setMode           (0);
                ret.setSource         (3);
                ret.setPriority       (100);
                ret.setDistance       (0);
                ret.setFrequency      (0);
                break;
            case 3:
                ret = new LocationProfile();
                ret.setProfile        (profileId);
                ret.setMode           (0);
                ret.setSource         (3);
                ret.setPriority       (100);
                ret.setDistance       (0);
                ret.setFrequency      (0);
                break;
        }
        return ret;
    }

    /**
     * Attempts to report a location object to the location listener, if one has
     * been set.  May still fail if the time of the location is older
     * than the previous location, or has poorer accuracy.
     *
     * @param  provider  Location provider name.
     * @param  location  Location object.
     *
     * @return  Returns true if the location was reported, otherwise
     *          returns false.
     */
    protected boolean reportLocation(String provider, Location location) {
        // Only accepted fixes become lastLocation. Later fixes are therefore compared against the
        // last one actually reported.
        boolean ret = false;
        // Without a listener nothing is reported and the result is false, so callers do not
        // advance the network or GPS state either.
        if (null != locationListener) {
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                GLocation glocation = toGLocation(location);
                locationListener.locationChanged(glocation);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Converts a location object into the internal representation.
     *
     * @param  src  Native location object to convert.
     *
     * @return  Equivalent internal representation.
     */
    public static GLocation toGLocation(Location src) {
        // Optional fields the source lacks become NaN, and the last field is always NaN. Readers
        // must test with Float.isNaN rather than compare to zero.
        return new com.briroto.android.lib.Location(
                src.getTime(),
                src.getLatitude(),
                src.getLongitude(),
                (src.hasSpeed())    ? src.getSpeed()               : Float.NaN,
                (src.hasBearing())  ? src.getBearing()             : Float.NaN,
                (src.hasAltitude()) ? (float)src.getAltitude()     : Float.NaN,
                (src.hasAccuracy()) ? src.getAccuracy()            : Float.NaN,
                Float.NaN
        );
    }

    /**
     * Sets the location provider state.
     *
     * @param  newState  New state.
     */
    private void setState(int newState)
    {
        // Listeners hear only real changes; a repeated value is dropped.
        if (newState != state) {
            state = newState;
            if (null != locationListener) {
                locationListener.stateChanged(state);
            }
        }
    }

    /**
     * Combines the network and GPS states. Equal states pass through. Otherwise 3 wins over
     * anything, then 1, and any other mix gives 4. For example, network 3 with GPS 2 gives 3,
     * network 1 with GPS 4 gives 1, and network 2 with GPS 4 gives 4.
     */
    private void updateState()
    {
        if (networkState == gpsState) {
            setState(gpsState);
        }
        else if (3 == networkState || 3 == gpsState) {
            setState(3);
        }
        else if (1 == networkState || 1 == gpsState) {
            setState(1);
        }
        else {
            setState(4);
        }
    }

    /**
     * Sets the state of the network provider.
     *
     * @param  newState  New state of the network provider
     */
    protected void setNetworkState(int newState) {
        // Once networkState is 3, this path lets it move only to 2 or 4. A later 1, such as from
        // an AVAILABLE status, is ignored. NetworkListener.stopUpdates resets the field to 1
        // directly without calling updateState.
        if (newState != networkState) {

            // Don't transition from AVAILABLE to IDLE
            if (newState == 1 && networkState == 3) {
                return;
            }

            networkState = newState;
            updateState();
        }
    }

    /**
     * Sets the state of the gps provider.
     *
     * @param  newState  New state of the gps provider
     */
    protected void setGpsState(int newState) {
        // Same rule as setNetworkState: 3 does not fall back to 1 through this path.
        if (newState != gpsState) {

            // Don't transition from AVAILABLE to IDLE
            if (newState == 1 && gpsState == 3) {
                return;
            }

            gpsState = newState;
            updateState();
        }
    }

    /**
     * Determines if the calling application has permission to use one of the
     * standard location permissions.
     *
     * @param context  Application context.
     *
     * @return  Returns true if the application has permission, otherwise returns
     *          false.
     */
    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location permission is enough.
        return PermissionHelper.HasPermission(context, "android.permission.ACCESS_FINE_LOCATION") ||
               PermissionHelper.HasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Start network updates
     */
    protected void startNetwork() {
        // Network updates are held off while GPS has a fix. The GPS idle timer clears gpsFixed and
        // calls this again. A time and distance of 0 ask for updates as often as the provider
        // delivers them.
        if (null == networkProvider && !gpsFixed && networkEnabled) {
            networkProvider = new NetworkListener();
            networkProvider.startUpdates(locationManager, 0, 0);
        }
    }

    /**
     * Stop network updates
     */
    protected void stopNetwork() {
        // Also called from the GPS fix path, to drop network updates once GPS is reporting.
        if (null != networkProvider) {
            networkProvider.stopUpdates(locationManager);
            networkProvider = null;
        }
    }

    /**
     * Start passive updates
     */
    protected void startPassive() {
        // Passive fixes go only through reportLocation and never change the network or GPS state.
        if (null == passiveProvider && passiveEnabled) {
            passiveProvider = new PassiveListener();
            passiveProvider.startUpdates(locationManager, 0, 0);
        }
    }

    /**
     * Stop passive updates
     */
    protected void stopPassive() {
        if (null != passiveProvider) {
            passiveProvider.stopUpdates(locationManager);
            passiveProvider = null;
        }
    }

    /**
     * Start gps updates
     */
    protected void startGps() {
        // Only GPS takes frequency and distance from the profile. The frequency is passed as the
        // minimum time between updates, in milliseconds as the platform defines it.
        if (null == gpsProvider && gpsEnabled) {
            long frequency = 0L;
            float distance = 0.0f;
            if (null != profile) {
                frequency = profile.getFrequency();
                distance  = (float)profile.getDistance();
            }
            gpsProvider = new GpsListener();
            gpsProvider.startUpdates(locationManager, frequency, distance);
        }
    }

    /**
     * Stop gps updates
     */
    protected void stopGps() {
        // GpsListener.stopUpdates also cancels the idle timer and clears gpsFixed, so network
        // updates can start again afterwards.
        if (null != gpsProvider) {
            gpsProvider.stopUpdates(locationManager);
            gpsProvider = null;
        }
    }

    /**
     * Start the timer that waits if we don't get gps service updates
     */
    protected void startGpsIdleTimer() {
        // At most one idle timer is pending. Later triggers while it is armed do not push the
        // deadline back.
        if (null == gpsIdleTimer) {
            Debug.log(1, "[LocationProvider] Starting location timer");

            gpsIdleTimer = new GpsIdleTimer();
            // Fires after 10 seconds. If the handler refuses the post, the field is cleared so a
            // later trigger can try again.
            if (!handler.postDelayed(gpsIdleTimer, (long)(1000L * 10))) {
                gpsIdleTimer = null;
            }
        }
    }

    /**
     * Stop gps service timer
     */
    protected void stopGpsIdleTimer() {
        if (null != gpsIdleTimer) {
            Debug.log(1, "[LocationProvider] Stopping location timer");

            // Keeps an already queued run from firing after GPS has recovered.
            handler.removeCallbacks(gpsIdleTimer);
            gpsIdleTimer = null;
        }
    }

    /**
     * Start the timer that waits to re-attempt starting the provider if it was
     * unable to be started due to lack of permissions.
     *
     * @param provider Location provider instance.
     */
    protected void startPermissionTimer(GLocationProvider provider) {
        // At most one permission retry is pending at a time.
        if (null == permissionTimer) {
            Debug.log(1, "[LocationProvider] Starting permission timer");

            permissionTimer = new PermissionTimer(provider);
            // Retries after 15 seconds. A refused post clears the field so the next start can
            // schedule again.
            if (!handler.postDelayed(permissionTimer, (long)(1000L * 15))) {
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

            handler.removeCallbacks(permissionTimer);
            permissionTimer = null;
        }
    }

    /**
     * Stops and restarts providers if necessary.
     */
    protected void restartProviders() {
        // Stop gps, network, and passive providers.
        stopGps();
        // Stopping GPS above has already cleared gpsFixed, so the restart below can bring network
        // back. lastLocation is then cleared, so the first fix under the new settings is accepted
        // whatever its age or accuracy.
        stopNetwork();
        stopPassive();

        // Clear last reported location.
        lastLocation = null;

        // Restart providers only if this provider is started.
        if (null != locationManager) {
            // Start providers.
            startGps();
            // Runs only when started. From the constructor locationManager is still null, so only
            // the stops above take effect.
            startNetwork();
            startPassive();
        }
    }

    /**
     * Determines whether a supplied location is better for internal usage.
     *
     * @param  location      New location.
     * @param  currentBest   Old location.
     *
     * @return Returns true if the new location is better.
     */
    protected boolean isBetterLocation(Location location, Location currentBest) {
        // A null currentBest means any fix counts as better.
        boolean ret = true;
        if (currentBest != null) {
            boolean  isSignificantlyNewer;
            boolean  isSignificantlyOlder;
            boolean  isNewer;
            boolean  isLessAccurate;
            boolean  isMoreAccurate;
            boolean  isMuchLessAccurate;
            boolean  isFromSameProvider;
            long     timeDelta;
            int      accuracyDelta;

            // Check whether the new location fix is newer or older
            timeDelta             = location.getTime() - currentBest.getTime();
            // With MAX_AGE_MS at 120000, a fix 150000 ms newer is accepted at once, and one 150000
            // ms older is rejected, whatever the accuracy.
            isSignificantlyNewer  = timeDelta > MAX_AGE_MS;
            isSignificantlyOlder  = timeDelta < (-MAX_AGE_MS);
            isNewer               = (timeDelta > 0);

            // Significantly newer.
            if (isSignificantlyNewer) {
                // Let it pass.
            }
            // Significantly older...
            else if (isSignificantlyOlder) {
                ret = false;
            }
            // Actually needs checking...
            else {
                // Accuracy is a radius, so a positive delta means the new fix is worse. The
                // difference is truncated toward zero, so 10.7 against 10.2 gives 0 and counts as
                // neither more nor less accurate.
                accuracyDelta       = (int) (location.getAccuracy() - currentBest.getAccuracy());
                isLessAccurate      = (accuracyDelta > 0);
                isMoreAccurate      = (accuracyDelta < 0);
                isMuchLessAccurate  = (accuracyDelta > 200);
                isFromSameProvider  = sameProvider(location.getProvider(), currentBest.getProvider());

                // A fix is accepted in three cases: it is more accurate at any age inside the
                // window, it is newer and no worse, or it is newer, from the same provider and
                // worse by at most 200. For example, a newer fix with accuracy 150 against 20 has
                // a delta of 130, so it passes only if both fixes came from the same provider.
                if (isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isMuchLessAccurate && isFromSameProvider)) {
                    // Let it pass.
                }
                // Relatively the same...
                else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    private boolean sameProvider(String provider1, String provider2) {
        // Null-safe equality. Two fixes without a provider name count as the same provider.
        return (null == provider1) ? (null == provider2) : provider1.equals(provider2);
    }

    @Override
    public String toString() {
        return "com.briroto.android.hal.LocationProvider";
    }

    /**
     * Listener for the network provider. Its fixes move networkState to 3 only when reportLocation
     * accepts them.
     */
    private class NetworkListener implements LocationListener {

        protected boolean updatesActive = false;

        /**
         * updatesActive is set before the request, so a throwing request resets it. The return
         * value tells whether updates are active.
         */
        protected boolean startUpdates(LocationManager location, int time, int dist) {
            // Ensure we have permission to obtain location.
            if (!hasLocationPermission(context)) {
                return false;
            }

            try {
                if (!updatesActive) {
                    updatesActive = true;
                    location.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, dist, this);
                }
            }
            catch (Throwable ignored) {
                updatesActive = false;
                Debug.ex(ignored, false);
            }

            return updatesActive;
        }

        protected void stopUpdates(LocationManager locationManager) {
            if (updatesActive) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Throwable ignored) {
                    Debug.ex(ignored, false);
                }

                updatesActive = false;
                // Reset without updateState, so the combined state is not recomputed until the
                // next state change.
                networkState  = 1;
            }
        }

        /**
         * @see android.location.LocationListener#onLocationChanged
         */
        @Override
        public void onLocationChanged(Location location) {
            try {
                if (null != location)
                {
                    if (reportLocation("NETWORK", location)) {
                        // Rejected fixes leave the network state unchanged.
                        setNetworkState(3);
                    }
                }
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }
        /**
         * @see android.location.LocationListener#onProviderDisabled
         */
        @Override
        public void onProviderDisabled(String provider) {
            Debug.log(3, "[ProviderNetwork::onProviderDisabled] - " + provider);
            setNetworkState(2);
        }

        /**
         * @see android.location.LocationListener#onProviderEnabled
         */
        @Override
        public void onProviderEnabled(String provider) {
            Debug.log(3, "[ProviderNetwork::onProviderEnabled] - " + provider);
            setNetworkState(1);
        }

        /**
         * @see android.location.LocationListener#onStatusChanged
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (0 == status) {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                // Both unavailable codes map to 4. AVAILABLE maps to 1, which setNetworkState
                // ignores once a fix has set 3.
                setNetworkState(4);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setNetworkState(4);
            }
            else if (LocationProvider.AVAILABLE == status) {
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - AVAILABLE, " + provider);
                setNetworkState(1);

            }
            else {
                // Unrecognized codes are only logged and leave the state unchanged.
                Debug.log(3, "[ProviderNetwork::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }
    }

    /**
     * Listener for the passive provider. It reports fixes but keeps no state beyond updatesActive.
     */
    private class PassiveListener implements LocationListener {

        protected boolean updatesActive = false;

        protected boolean startUpdates(LocationManager locationMgr, int time, int dist) {
            try {
                // Ensure we have permission to obtain location.
                if (!hasLocationPermission(context)) {
                    return false;
                }

                if (!updatesActive) {
                    updatesActive = true;
                    locationMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, time, dist, this);
                }
            }
            catch (Throwable ignored) {
                updatesActive = false;
                Debug.ex(ignored, false);
            }

            return updatesActive;
        }

        protected void stopUpdates(LocationManager locationMgr) {
            if (updatesActive) {
                try {
                    locationMgr.removeUpdates(this);
                } catch (Throwable ignored) {
                    Debug.ex(ignored, false);
                }

                updatesActive = false;
            }
        }

        /**
         * @see android.location.LocationListener#onLocationChanged(android.location.Location)
         */
        @Override
        public void onLocationChanged(Location location) {
            try {
                if (null != location)
                {
                    // Attempt to report the location.
                    reportLocation("PASSIVE", location);
                }
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }

        /**
         * @see android.location.LocationListener#onProviderDisabled
         */
        @Override
        public void onProviderDisabled(String provider) {
            Debug.log(3, "[ProviderPassive::onProviderDisabled] - " + provider);
        }

        /**
         * @see android.location.LocationListener#onProviderEnabled
         */
        @Override
        public void onProviderEnabled(String provider) {
            Debug.log(3, "[ProviderPassive::onProviderEnabled] - " + provider);
        }

        /**
         * @see android.location.LocationListener#onStatusChanged
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (0 == status) {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);

            }
            else if (LocationProvider.AVAILABLE == status) {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - AVAILABLE, " + provider);
            }
            else {
                Debug.log(3, "[ProviderPassive::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }
    }

    /**
     * Listener for GPS. An accepted fix stops network updates. Losing GPS arms the idle timer,
     * which brings network back after 10 seconds without a fix.
     */
    private class GpsListener implements LocationListener {

        protected boolean updatesActive = false;

        /**
         * Permission is checked only when not yet active, so a repeat call on an active listener
         * returns true.
         */
        protected boolean startUpdates(LocationManager locationMgr, long time, float dist) {
            try {
                if (!updatesActive) {
                    // Ensure we have permission to obtain location.
                    if (!hasLocationPermission(context)) {
                        return false;
                    }

                    updatesActive = true;
                    locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, dist, this);
                }
            }
            catch (Throwable ignored) {
                updatesActive = false;
                Debug.ex(ignored, false);
            }

            return updatesActive;
        }

        protected void stopUpdates(LocationManager locationMgr) {
            if (updatesActive) {
                try {
                    locationMgr.removeUpdates(this);
                    Debug.log(3, "[ProviderGps::stop] Updates removed");
                } catch (Throwable ignored) {
                    Debug.ex(ignored, false);
                }

                updatesActive = false;
                // Written directly, as in NetworkListener.stopUpdates, and updateState is not
                // called.
                gpsState      = 1;
            }

            // Runs even when updates were never active, so a pending idle timer or a set fix flag
            // cannot outlive the listener.
            stopGpsIdleTimer();
            gpsFixed = false;
        }

        /**
         * @see android.location.LocationListener#onLocationChanged
         */
        @Override
        public void onLocationChanged(Location location) {
            try {
                if (null != location)
                {
                    // Attempt to report the location.
                    if (reportLocation("GPS", location)) {
                        // Cancelling the idle timer keeps it from clearing gpsFixed and restarting
                        // network after this fix.
                        setGpsState(3);
                        stopGpsIdleTimer();

                        gpsFixed = true;
                        stopNetwork();
                    }
                }
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }

        /**
         * @see android.location.LocationListener#onProviderDisabled
         */
        @Override
        public void onProviderDisabled(String provider) {
            Debug.log(3, "[ProviderGps::onProviderDisabled] - " + provider);

            // The idle timer is armed only while GPS updates are registered.
            if (updatesActive) {
                startGpsIdleTimer();
            }

            // Unlike 1, a 2 may replace 3 here.
            setGpsState(2);
        }

        /**
         * @see android.location.LocationListener#onProviderEnabled
         */
        @Override
        public void onProviderEnabled(String provider) {
            Debug.log(3, "[ProviderGps::onProviderEnabled] - " + provider);
            setGpsState(1);
        }

        /**
         * @see android.location.LocationListener#onStatusChanged
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (0 == status) {
                Debug.log(3, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                setGpsState(4);
            }
            else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                Debug.log(3, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);

                setGpsState(4);
            }
            else if (LocationProvider.AVAILABLE == status) {
                Debug.log(3, "[ProviderGps::onStatusChanged] - AVAILABLE, " + provider);

                // setGpsState ignores this 1 when the state is already 3.
                setGpsState(1);
            }
            else {
                Debug.log(3, "[ProviderGps::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }

            // Every status other than AVAILABLE arms the idle timer, including unknown codes.
            // AVAILABLE does not cancel it; only an accepted fix or stopping GPS does.
            if (LocationProvider.AVAILABLE != status) {
                Debug.log(3, "[ProviderGps::onStatusChanged] Not AVAILABLE");

                // Start the idle timer if it is not already started.
                if (updatesActive) {
                    startGpsIdleTimer();
                }
            }
        }
    }

    /**
     * Fires 10 seconds after GPS went unavailable, unless an accepted fix or stopGps cancelled it.
     */
    private class GpsIdleTimer implements Runnable {
        public GpsIdleTimer() {
        }

        @Override
        public void run() {
            Debug.log(1, "[GpsIdleTimer] Location timer fired");

            // Cleared first so the next GPS outage can arm a new timer. Clearing gpsFixed lets
            // startNetwork proceed, which still needs networkEnabled and no active network
            // listener.
            gpsIdleTimer = null;
            gpsFixed = false;
            startNetwork();
        }
    }

    /**
     * Retries start every 15 seconds until permission is granted. stop cancels the pending retry.
     */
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
            if (!hasLocationPermission(context)) {
                // The field was just cleared, so this reschedules instead of being skipped by the
                // null guard.
                startPermissionTimer(target);
            } else {
                // start checks permission again, and does nothing if locationManager is already
                // set.
                target.start();
            }
        }
    }
}
