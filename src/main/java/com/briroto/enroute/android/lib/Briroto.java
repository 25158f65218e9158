/*
 * Runs one GBrirotoPrivate instance per tracking session. start() logs out a stored account with a
 * different username, saves the new credentials and device id, creates and configures the instance
 * from the organization's config, and registers this object as a listener. stop() takes these
 * steps down in reverse order. Push tokens are kept by type in a storage unit that outlives each
 * instance, so they can be saved at any time and sent once an instance is started. Events of type
 * 65542 are passed to the tracking manager as refreshes or user messages.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GConfigPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserMessage;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

import java.util.Enumeration;

/**
 * Wraps a single GBriroto instance for the tracking manager, and persists push device tokens
 * across sessions so they can be re-registered later.
 */
class Briroto implements GEventListener
{
    /**
     * Set only inside start() and cleared in stop(), so every public method except
     * registerAllDeviceTokens first checks it for null.
     */
    private GBrirotoPrivate		_briroto;
    /**
     * Holds one string per token type, so a second token of the same type replaces the first.
     */
    private GStorageUnit		_deviceTokens;
    /**
     * Set in start() and cleared in stop(); eventsOccurred dereferences it, so it must stay set
     * while this object is a registered listener.
     */
    private GTrackingManagerPrivate _trackingManager;

    /**
     * Only the token storage is created here; the GBriroto instance itself exists only between
     * start() and stop().
     */
    public Briroto(GContextHolder holder)
    {
        _deviceTokens = CoreFactory.createStorage(holder.getContext(), H.str("device_tokens"));
    }

    public void start(GTrackingManagerPrivate manager,
            GContextHolder holder,
            GOrganization org,
            String username,
            String password,
            String deviceId)
    {
        // A second call while an instance exists does nothing, even if it passes a different user
        // or organization.
        if (_briroto == null)
        {
            _trackingManager = manager;

            // The same server and key are used for both config loads and both createBriroto calls.
            String server = org.getBrirotoApiServer();
            String key = org.getBrirotoApiKey();

            CoreFactory.enableSignalHandlers(false);

            GConfigPrivate config = LibFactory.createConfig();
            config.load(holder, null, server, key);
            // With no stored account there is nothing to compare, so the logout step is skipped.
            GPrimitive currentAccount = config.getCurrentAccount();
            if (currentAccount != null)
            {
                String currentUsername = currentAccount.getString(Helpers.staticString("un"));
                if (!Helpers.safeEquals(currentUsername, username))
                {
                    // A different user is stored as the current account, so log it out first
                    _briroto = (GBrirotoPrivate) LibFactory.createBriroto(holder, server, key, null);
                    _briroto.logout();
                    // This temporary instance is only used to log out and is never started.
                    _briroto = null;

                }
            }

            // The config is loaded again so the account and device id are saved through a fresh
            // instance, not the one read before the possible logout.
            config = LibFactory.createConfig();
            config.load(holder, null, server, key);

            // The account and device id must be saved before createBriroto, because the new
            // instance loads its config when it is constructed.
            config.saveCurrentAccount(username, password);
            config.saveCurrentDeviceId(deviceId);
            config.save();

            _briroto = (GBrirotoPrivate) LibFactory.createBriroto(holder, server, key, null);

            _briroto.allowSiblingTickets(true);

            // set the ETA mode depending on routing and session mode of the org
            GOrgConfig orgConfig = org.getConfig();
            // Example: routing on and session mode off gives ETA mode 2; routing off, or session
            // mode on, gives mode 1.
            if (orgConfig.isRoutingEnabled() && !(orgConfig.isSessionModeEnabled()))
            {
                _briroto.setEtaMode(2);
            }
            else
            {
                _briroto.setEtaMode(1);

            }

            GPrimitive routingProfile = orgConfig.getRoutingProfile();
            // The directions provider is changed only when the organization supplies a routing
            // profile; otherwise it is left as it is.
            if(routingProfile != null)
            {
                _briroto.getConfig().setDirectionsProvider(routingProfile);
            }

            // The settings below are written after start() to the config of the running instance,
            // reached through getConfigPrivate.
            _briroto.start();

            GConfigPrivate glyConfig = _briroto.getConfigPrivate();

            glyConfig.setExpireOnArrival(1);

            glyConfig.allowSpeedSharing(orgConfig.shouldShareSpeed());
            glyConfig.setForceRefresh(true);

            GPrimitive xoaContents = orgConfig.getAdvancedXoaProfile();

            // The XOA profile is set only when the organization defines one.
            if (xoaContents != null)
            {
                glyConfig.setXoaProfile(orgConfig.getAdvancedXoaProfile());
            }

            // The keys below are written straight into the config's contents rather than through
            // typed setters.
            GPrimitive contents = glyConfig.getContents();

            // Task completed geofence
            contents.put(H.str("g.expOnArRdFlt"), 50000.0);
            // The integer radius is cast to double so it is stored as the same kind of number as
            // the 50000.0 written on the line above.
            contents.put(H.str("g.expOnArRd"), (double) orgConfig.getTaskGeofenceRadius());

            // iOS only override of location profiles
            if (Platform.getOsName().equals("ios") && orgConfig.shouldKeepLocationAlive())
            {
                enableCustomLocationProfiles();
            }

            contents.put(Helpers.staticString("g.initProf"), false);
            // The same wrapped object is added as a listener on the instance and on its
            // notification center. stop() removes both with Helpers.wrapThis(this) again.
            _briroto.addListener(Helpers.wrapThis(this));
            _briroto.getNotificationCenter().addListener(Helpers.wrapThis(this));

            startPlugins();
        }
    }

    /**
     * Listeners are removed before stop() and before _trackingManager is cleared, so
     * eventsOccurred cannot run with a null manager. Logout, when requested, uses the stopped
     * instance just before it is dropped.
     */
    public void stop(boolean logout)
    {
        if (_briroto != null)
        {
            stopPlugins();

            _briroto.getNotificationCenter().removeListener(Helpers.wrapThis(this));
            _briroto.removeListener(Helpers.wrapThis(this));
            _briroto.stop();

            if (logout)
            {
                _briroto.logout();
            }

            _briroto = null;
            _trackingManager = null;
        }
    }

    /**
     * The token is saved even when no instance exists or it is not started, and is sent right away
     * only when started. registerAllDeviceTokens can send it later.
     */
    public void registerDeviceToken(String tokenType, String token)
    {
        GPrimitive deviceTokens = _deviceTokens.load();
        if (deviceTokens == null)
        {
            // On the first token no stored primitive exists yet, so a new one is created.
            deviceTokens = CoreFactory.createPrimitive(2);
        }

        deviceTokens.put(tokenType, token);
        _deviceTokens.save(deviceTokens);

        if (_briroto != null)
        {
            if (_briroto.isStarted())
            {
                registerDeviceTokenCore(tokenType, token);
            }
        }
    }

    /**
     * A payload that arrives while no instance is started is dropped, not queued.
     */
    public void handleRemoteNotification(String payload)
    {
        if (_briroto != null)
        {
            if (_briroto.isStarted())
            {
                _briroto.handleRemoteNotification(payload);
            }
        }
    }

    /**
     * Unlike the other methods, this one does not check _briroto for null, so it must only be
     * called while an instance exists.
     */
    public void registerAllDeviceTokens()
    {
        // Sends every stored type/token pair, including ones saved before start() by
        // registerDeviceToken.
        if (_briroto.isStarted())
        {
            GPrimitive deviceTokens = _deviceTokens.load();
            if (deviceTokens != null)
            {
                Enumeration<String> keys = deviceTokens.getKeys();
                while (keys.hasMoreElements())
                {
                    String tokenType = keys.nextElement();
                    String token = deviceTokens.getString(tokenType);
                    registerDeviceTokenCore(tokenType, token);
                }
            }
        }
    }

    /**
     * Tokens are unregistered only with the instance. They stay in _deviceTokens, so a later
     * registerAllDeviceTokens sends them again.
     */
    public void unregisterAllDeviceTokens()
    {
        if (_briroto != null)
        {
            if (_briroto.isStarted())
            {
                GPrimitive deviceTokens = _deviceTokens.load();
                if (deviceTokens != null)
                {
                    Enumeration<String> keys = deviceTokens.getKeys();
                    while (keys.hasMoreElements())
                    {
                        String tokenType = keys.nextElement();
                        unregisterDeviceTokenCore(tokenType);
                    }
                }
            }
        }
    }

    private void registerDeviceTokenCore(String tokenType, String token)
    {
        _briroto.registerDeviceToken(tokenType, token);
    }

    private void unregisterDeviceTokenCore(String tokenType)
    {
        _briroto.unregisterDeviceToken(tokenType);
    }

    /**
     * Builds location profiles 0 to 3, and each one turns on significant location change
     * monitoring. Profile 0 also gets distance and accuracy of 3000, activity 1 and auto pause
     * off. Profiles are enabled before they are updated, and location starts last.
     */
    private void enableCustomLocationProfiles()
    {
        GLocationManager locationManager = _briroto.getLocationManager();

        final double stationaryMode = 3000;

        GLocationProfileBuilder builderProfile0 = CoreFactory.createLocationProfileBuilder(0);
        builderProfile0.setDistance(stationaryMode);
        builderProfile0.setAccuracy(stationaryMode);
        builderProfile0.setActivity(1);
        builderProfile0.setAutoPauseEnabled(false);
        builderProfile0.setSignificantLocationChangeMonitoringEnabled(true);

        GLocationProfileBuilder builderProfile1 = CoreFactory.createLocationProfileBuilder(1);
        builderProfile1.setSignificantLocationChangeMonitoringEnabled(true);

        GLocationProfileBuilder builderProfile2 = CoreFactory.createLocationProfileBuilder(2);
        builderProfile2.setSignificantLocationChangeMonitoringEnabled(true);

        GLocationProfileBuilder builderProfile3 = CoreFactory.createLocationProfileBuilder(3);
        builderProfile3.setSignificantLocationChangeMonitoringEnabled(true);

        locationManager.enableProfiles(true);

        locationManager.updateProfile(builderProfile0.getLocationProfile());
        locationManager.updateProfile(builderProfile1.getLocationProfile());
        locationManager.updateProfile(builderProfile2.getLocationProfile());
        locationManager.updateProfile(builderProfile3.getLocationProfile());

        locationManager.startLocation();
    }

    /**
     * Does nothing when no instance exists, so a call before start() has no effect on the next
     * instance.
     */
    public void setBrirotoActive(boolean active)
    {
        if (_briroto != null)
        {
            _briroto.setActive(active);
        }
    }

    /**
     * Returns null before start() and after stop().
     */
    public GBriroto getBriroto()
    {
        return _briroto;
    }

    public void refresh()
    {
        // Refreshes only the history manager, and only while the instance is started.
        if ((_briroto != null) && _briroto.isStarted())
        {
            _briroto.getHistoryManager().refresh();
        }
    }

    public void refreshDelayed(long delay)
    {
        if ((_briroto != null) && _briroto.isStarted())
        {
            // The started check happens only when the task is posted. When it runs, RefreshTask
            // calls refresh(), which checks again.
            _briroto.getHandler().postDelayed(new RefreshTask(Helpers.wrapThis(this)), delay);
        }
    }

    /**
     * The task holds the wrapper, not the instance, so refresh() sees the current _briroto and
     * does nothing if stop() ran during the delay.
     */
    private static class RefreshTask implements Runnable
    {
        private Briroto _briroto;

        public RefreshTask(Briroto p)
        {
            _briroto = p;
        }

        @Override
        public void run()
        {
            _briroto.refresh();
        }
    }

    private void startPlugins()
    {
    }

    private void stopPlugins()
    {
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object data)
    {
        // Only type 65542 is handled. Bit 0x10 is tested before bit 8, so a code of 0x18 only
        // refreshes, and 0x08 alone passes data as a GUserMessage.
        if (65542 == type)
        {
            if ((code & 0x10) != 0)
            {
                _trackingManager.refresh();
            }
            else if ((code & 8) != 0)
            {
                _trackingManager.handleUserMessage((GUserMessage) data);
            }
        }
    }
}
