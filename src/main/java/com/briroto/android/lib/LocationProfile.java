package com.briroto.android.lib;

import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.hal.Helpers;

/**
 * The settings of one location profile (0 stationary, 1 background, 2 foreground, 3 plugged in);
 * it is also its own builder.
 */
public class LocationProfile implements GLocationProfile, GLocationProfileBuilder
{
    public LocationProfile()
    {
        // Not a profile id until setProfile is called
        _profile = -1;
    }

    /**
     * The profile id for a name the server sends, or -1 for an unknown name.
     */
    public static int stringToEnum(String name)
    {
        // Names must match exactly. Any other name gives -1, which
        // LocationManagerImpl.updateProfile ignores.
        if (Helpers.safeEquals(name, Helpers.staticString("stationary")))
        {
            return 0;
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("background")))
        {
            return 1;
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("foreground")))
        {
            return 2;
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("plugged")))
        {
            return 3;
        }
        return -1;
    }

    public void setProfile(int profile)
    {
        // Only 0 to 3 is accepted by LocationManagerImpl.updateProfile.
        _profile = profile;
    }

    public int getProfile()
    {
        return _profile;
    }

    /**
     * Mode 1 adds significant location change monitoring, 0 does not.
     */
    public void setMode(int mode)
    {
        // Shares its field with setSignificantLocationChangeMonitoringEnabled, so the last call
        // wins.
        _mode = mode;
    }

    /**
     * Source bits: 1 network, 2 GPS, 4 passive.
     */
    public void setSource(int source)
    {
        _source = source;
    }

    public void setPriority(int priority)
    {
        _priority = priority;
    }

    /**
     * In milliseconds.
     */
    public void setFrequency(long frequency)
    {
        // For example, 30000 asks for a fix every 30 seconds.
        _frequency = frequency;
    }

    /////////////////////////////////////////////////////////////////////
    // GLocationProfileBuilder Interface
    /////////////////////////////////////////////////////////////////////

    /**
     * The worst horizontal accuracy, in meters, of a fix that is still shared; 0 takes any fix.
     */
    @Override
    public void setAccuracy(double accuracy)
    {
        // For example, a limit of 50 declines a fix reported at 65 m.
        _accuracy = accuracy;
    }

    /**
     * The kind of activity the fixes are for (1 in vehicle, 2 on bicycle, 3 on foot).
     */
    @Override
    public void setActivity(int activity)
    {
        _activity = activity;
    }

    /**
     * When enabled, location updates pause while the device is recognized as still.
     */
    @Override
    public void setAutoPauseEnabled(boolean enabled)
    {
        _autoPause = enabled;
    }

    /**
     * The minimum distance between updates, in meters.
     */
    @Override
    public void setDistance(double distance)
    {
        _distance = distance;
    }

    @Override
    public void setSignificantLocationChangeMonitoringEnabled(boolean enabled)
    {
        // true gives mode 1 and false gives mode 0, overwriting any value from setMode.
        _mode = (enabled ? 1 : 0);
    }

    /**
     * The profile itself: later changes through the builder show in it.
     */
    @Override
    public GLocationProfile getLocationProfile()
    {
        // The provider picks up a change only when the profile passes through updateProfile again.
        // Handing in the same object for the id in use forces it to be applied.
        return this;
    }

    /////////////////////////////////////////////////////////////////////
    // GLocationProfile Interface
    /////////////////////////////////////////////////////////////////////

    @Override
    public int getSource()
    {
        return _source;
    }

    @Override
    public long getFrequency()
    {
        return _frequency;
    }

    @Override
    public float getDistance()
    {
        // Narrowed to float for GLocationProfile.
        return (float)_distance;
    }

    @Override
    public int getPriority()
    {
        return _priority;
    }

    public double getAccuracy()
    {
        // Not part of GLocationProfile. LocationManagerImpl reads it after casting to
        // LocationProfile.
        return _accuracy;
    }

    public boolean isAutoPauseEnabled()
    {
        // Read only through a cast to LocationProfile, like getAccuracy.
        return _autoPause;
    }

    private int _profile;
    private int _mode;
    private int _source;
    private int _priority;
    private long _frequency;
    private double _distance;
    private double _accuracy;
    private int _activity;
    private boolean _autoPause;
}
