package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The location engine: runs the platform location provider while something needs fixes, picks the
 * location profile, hands every fix to the SDK object and watches regions. State changes, region
 * transitions, profile changes and provider stops go out on listener 8.
 */
class LocationManagerImpl implements GLocationManagerPrivate, GLocationListener, GProximityListener
{
    public LocationManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("LocationManager"));
        _profiles = new GLocationProfile[4];
        _regions = new GHashtable<String, GRegion>();
        // -1 until the first selectProfile; a real id is 0 to 3.
        _profileId = -1;
        // Unknown until the provider reports
        _state = 1;
    }

    //------------------------------------------------------------------------
    // Life cycle
    //------------------------------------------------------------------------
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Read before selectProfile, because pickProfileId uses it to choose between foreground
        // and background.
        _active = briroto.isActive();
        _provider = CoreFactory.createLocationProvider(briroto.getContextHolder());
        // The listener is set before the first profile is applied, so the first fix is not missed.
        _provider.setLocationListener(Helpers.wrapThis(this));

        // Charging may switch to the high accuracy profile
        GBatteryManager batteryManager = briroto.getBatteryManager();
        if (null != batteryManager)
        {
            _batteryListener = new BatteryListener(Helpers.wrapThis(this));
            batteryManager.addListener(_batteryListener);
        }

        // The provider starts out with the profile for the current state
        selectProfile(true);
    }

    @Override
    public void stop()
    {
        // Runs while _briroto is still set, because stopping sends event 0x200 through it.
        stopProvider();
        _provider.setLocationListener(null);
        _provider = null;

        if (null != _proximityProvider)
        {
            // Regions are detached before the listener is cleared, so no transition arrives half
            // torn down.
            _proximityProvider.detachRegions();
            _proximityProvider.setProximityListener(null);
            _proximityProvider = null;
        }
        _regions.clear();

        // Only a listener added in start is removed.
        GBatteryManager batteryManager = _briroto.getBatteryManager();
        if ((null != batteryManager) && (null != _batteryListener))
        {
            batteryManager.removeListener(_batteryListener);
        }
        _batteryListener = null;

        // Listeners go after stopProvider, so they still receive its stop event.
        _sink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        _active = active;
        // Foreground and background use different profiles, so the pick is made again.
        updateProfile(false);
    }

    //------------------------------------------------------------------------
    // Location on and off
    //------------------------------------------------------------------------
    @Override
    public void startStopLocation(boolean start)
    {
        _sharing = start;
        updateLocation();
    }

    /**
     * Keeps location on for the caller until a matching stopLocation, whether or not anything is
     * shared.
     */
    @Override
    public void startLocation()
    {
        _requests++;
        updateLocation();
    }

    /**
     * Drops one startLocation request; a forced stop drops them all and stops the provider at
     * once, until the SDK next asks for location.
     */
    @Override
    public void stopLocation(boolean force)
    {
        if (force)
        {
            // Ignores sharing and regions. The next call to updateLocation may start the provider
            // again.
            _requests = 0;
            stopProvider();
        }
        else
        {
            if (_requests > 0)
            {
                // An unmatched stopLocation cannot drive the count below zero.
                _requests--;
            }
            updateLocation();
        }
    }

    /**
     * Location runs while sharing, while asked for, and while regions are watched from fixes; an
     * auto-pausing profile holds it off while the device is still.
     */
    private void updateLocation()
    {
        // Before start and after stop, nothing changes here.
        if (null == _provider)
        {
            return;
        }

        // Watching regions from fixes needs location only while at least one region is held.
        boolean needed = _sharing || (_requests > 0) || (_fixesForRegions && !_regions.isEmpty());
        LocationProfile profile = appliedProfile();
        if (needed && (null != profile) && profile.isAutoPauseEnabled() && isDeviceStationary())
        {
            needed = false;
        }

        if (needed)
        {
            // Repeated calls while running do not restart the provider.
            if (!_provider.isStarted())
            {
                Debug.log(3, "[LocationManager] Starting location");
                _provider.start();
            }
        }
        else
        {
            stopProvider();
        }
    }

    private void stopProvider()
    {
        // Event 0x200 goes out only when a running provider is actually stopped.
        if ((null != _provider) && _provider.isStarted())
        {
            Debug.log(3, "[LocationManager] Stopping location");
            _provider.stop();
            eventsOccurred(_briroto, 8, 0x200, Helpers.wrapThis(this));
        }
    }

    @Override
    public GLocation getLocation()
    {
        return _location;
    }

    /**
     * 1 unknown, 2 disabled, 3 acquired, 4 unavailable.
     */
    @Override
    public int getLocationState()
    {
        return _state;
    }

    @Override
    public GLocationProvider getLocationProvider()
    {
        return _provider;
    }

    //------------------------------------------------------------------------
    // Profiles
    //------------------------------------------------------------------------

    /**
     * While profiles are disabled the provider runs with its own defaults.
     */
    @Override
    public void enableProfiles(boolean enable)
    {
        _profilesEnabled = enable;
        if (null != _provider)
        {
            selectProfile(false);
            updateLocation();
        }
    }

    /**
     * Stores the profile under its id (0 to 3); other profiles are ignored.
     */
    @Override
    public void updateProfile(GLocationProfile profile)
    {
        if (profile instanceof LocationProfile)
        {
            int id = ((LocationProfile)profile).getProfile();
            // Id -1, from an unset profile or an unknown name, is dropped here.
            if ((id >= 0) && (id < _profiles.length))
            {
                _profiles[id] = profile;
                if (null != _provider)
                {
                    // A new version of the profile in use is applied again
                    selectProfile(id == _profileId);
                    updateLocation();
                }
            }
        }
    }

    @Override
    public void updateProfile(boolean force)
    {
        if (null != _provider)
        {
            selectProfile(force);
            updateLocation();
        }
    }

    /**
     * Still with low accuracy allowed picks 0, charging with high accuracy allowed picks 3,
     * otherwise the foreground (2) or background (1) profile.
     */
    private int pickProfileId()
    {
        GConfigPrivate config = _briroto.getConfigPrivate();
        // Stillness is checked first, so a still, charging device gets profile 0, not 3.
        if (config.isAccuracyStationaryLow() && isDeviceStationary())
        {
            return 0;
        }
        GBatteryManager batteryManager = _briroto.getBatteryManager();
        if ((null != batteryManager) && batteryManager.isBatteryForce() && config.isAccuracyPluggedHigh())
        {
            return 3;
        }
        return (_active ? 2 : 1);
    }

    private void selectProfile(boolean force)
    {
        _profileId = pickProfileId();
        // Null when profiles are disabled or that slot was never filled; the provider then uses
        // its defaults.
        GLocationProfile profile = (_profilesEnabled ? _profiles[_profileId] : null);
        // _profileApplied forces the first call through even when the profile is null, which
        // matches the initial _appliedProfile. Profiles are compared by reference.
        if (force || !_profileApplied || (profile != _appliedProfile))
        {
            _appliedProfile = profile;
            _profileApplied = true;
            _provider.applyProfile(profile);
            // Event 0x100 goes out whenever a profile is actually applied.
            eventsOccurred(_briroto, 8, 0x100, Helpers.wrapThis(this));
        }
    }

    private LocationProfile appliedProfile()
    {
        // Other GLocationProfile types carry no accuracy or auto-pause, so they count as no
        // profile here.
        return (_appliedProfile instanceof LocationProfile) ? (LocationProfile)_appliedProfile : null;
    }

    private boolean isDeviceStationary()
    {
        GDirectionsManagerPrivate directionsManager = _briroto.getDirectionsManagerPrivate();
        // Without a directions manager the device is never treated as still.
        return (null != directionsManager) && directionsManager.isDeviceStationary();
    }

    //------------------------------------------------------------------------
    // GLocationListener
    //------------------------------------------------------------------------

    /**
     * A fix less accurate than the profile asks for is declined instead of added.
     */
    @Override
    public void locationChanged(GLocation location)
    {
        // Fixes that arrive after stop are dropped.
        if ((null == _briroto) || (null == location))
        {
            return;
        }

        // Stored and passed to the region monitor even when the fix is then declined.
        _location = location;
        if (null != _proximityProvider)
        {
            _proximityProvider.locationChanged(location);
        }

        LocationProfile profile = appliedProfile();
        // With an accuracy limit of 50, a fix at 65 m is declined. A limit of 0 or a fix without
        // accuracy is always added.
        if ((null != profile) && (profile.getAccuracy() > 0) && location.hasHAccuracy() &&
            (location.getHAccuracy() > profile.getAccuracy()))
        {
            _briroto.declineLocation(location);
        }
        else
        {
            _briroto.addLocation(location);
        }
    }

    @Override
    public void stateChanged(int state)
    {
        // A repeated state sends no event. A change made while stopped is kept but not announced.
        if (state != _state)
        {
            _state = state;
            if (null != _briroto)
            {
                Debug.log(3, "[LocationManager.stateChanged] state:" + state);
                eventsOccurred(_briroto, 8, 1, Helpers.wrapThis(this));
            }
        }
    }

    //------------------------------------------------------------------------
    // Regions
    //------------------------------------------------------------------------

    /**
     * Regions are watched by the platform unless the config asks for the SDK's own monitor, which
     * decides from fixes and so keeps location on.
     */
    @Override
    public void startMonitoring(GRegion region)
    {
        if (null == _proximityProvider)
        {
            // The monitor type is chosen at the first region and kept until stop.
            if (_briroto.getConfigPrivate().useBrirotoProximity())
            {
                _proximityProvider = new ProximityProvider(_briroto.getHandler());
                _fixesForRegions = true;
            }
            else
            {
                _proximityProvider = HalFactory.createProximityProvider(_briroto.getContextHolder().getContext());
                _fixesForRegions = false;
            }
            _proximityProvider.setProximityListener(Helpers.wrapThis(this));
        }

        // A region with the same id replaces the earlier one.
        _regions.put(region.getId(), region);
        _proximityProvider.startMonitoring(region);
        updateLocation();
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        if (null != _proximityProvider)
        {
            _proximityProvider.stopMonitoring(region);
        }
        // Removes only the same object, so stopping an older region leaves a newer one under that
        // id in place.
        if (_regions.get(region.getId()) == region)
        {
            _regions.remove(region.getId());
        }
        updateLocation();
    }

    /**
     * A transition the platform reported while the SDK was not running: 1 entered, 2 left.
     */
    @Override
    public void handleGeofence(String regionId, int transition)
    {
        // Ids not held, for example after stop cleared the map, are ignored.
        GRegion region = (null != regionId) ? _regions.get(regionId) : null;
        if (null != region)
        {
            if (1 == transition)
            {
                regionEntered(region);
            }
            else if (2 == transition)
            {
                regionLeft(region);
            }
        }
    }

    @Override
    public void regionEntered(GRegion region)
    {
        if (null != _briroto)
        {
            eventsOccurred(_briroto, 8, 0x10, region);
        }
    }

    @Override
    public void regionLeft(GRegion region)
    {
        if (null != _briroto)
        {
            eventsOccurred(_briroto, 8, 0x20, region);
        }
    }

    /**
     * Static so it holds only an explicit reference to the manager.
     */
    private static class BatteryListener implements GEventListener
    {
        public BatteryListener(LocationManagerImpl owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // A battery change may pick another profile
            if (6 == type)
            {
                _owner.updateProfile(false);
            }
        }

        private LocationManagerImpl _owner;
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
        // The manager is passed as the source of every event.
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

    private GBrirotoPrivate _briroto;
    private CommonSink _sink;
    private GLocationProvider _provider;
    private GEventListener _batteryListener;
    private GProximityProvider _proximityProvider;
    private GHashtable<String, GRegion> _regions;

    // Whether the regions are watched from fixes, which needs location on
    private boolean _fixesForRegions;

    private GLocationProfile[] _profiles;
    private boolean _profilesEnabled;
    private int _profileId;
    private boolean _profileApplied;
    private GLocationProfile _appliedProfile;

    private boolean _active;
    private boolean _sharing;
    private int _requests;
    private GLocation _location;
    private int _state;
}
