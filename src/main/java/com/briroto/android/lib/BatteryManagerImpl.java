package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GBatteryListener;
import com.briroto.android.hal.GBatteryProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Follows the battery through the platform provider: a low level stops posting unless the device
 * is charging, changes go out as BATTERY_STATE_CHANGED on listener 6, and a wake lock keeps the
 * device awake while sharing.
 */
class BatteryManagerImpl implements GBatteryManagerPrivate, GBatteryListener
{
    /**
     * At or below this level, in percent, the battery is low.
     */
    private static final int LOW_LEVEL = 15;

    public BatteryManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("BatteryManager"));
        // Unknown until the first report, which counts as a good level
        _level = -1;
        // Present until the first report says otherwise.
        _present = true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _provider = HalFactory.createBatteryProvider(_briroto.getContextHolder().getContext());
        _provider.setBatteryListener(Helpers.wrapThis(this));
        // The platform reports the current state as soon as the provider registers
        _provider.start();
    }

    @Override
    public void stop()
    {
        // Stopping the provider also lets go of the wake lock
        _provider.stop();
        // With the provider gone, updateStatus and setKeepAwake do nothing; with the SDK gone, a
        // late report fires no event.
        _provider.setBatteryListener(null);
        _provider = null;
        _sink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public void updateStatus()
    {
        // Before start or after stop there is no provider and nothing is applied.
        if (null != _provider)
        {
            applyStatus(_provider.getLevel(), _provider.isPlugged(), _provider.isPresent());
        }
    }

    @Override
    public void setKeepAwake()
    {
        // The provider and the SDK are set and cleared together by start and stop, so the SDK is
        // set here.
        if (null != _provider)
        {
            // Awake only while something is shared and the battery allows it
            if (_briroto.isSharing() && isBatteryOk())
            {
                _provider.acquireWakeLock();
            }
            else
            {
                _provider.releaseWakeLock();
            }
        }
    }

    @Override
    public boolean isBatteryOk()
    {
        return isBatteryLevelGood() || isBatteryForce();
    }

    /**
     * An unknown level or a device without a battery counts as good.
     */
    @Override
    public boolean isBatteryLevelGood()
    {
        // Low means 0 to 15: level 15 is low, 16 is good, -1 (unknown) is good.
        return (!_present) || (_level < 0) || (_level > LOW_LEVEL);
    }

    /**
     * A charging device keeps sharing whatever the level.
     */
    @Override
    public boolean isBatteryForce()
    {
        return _plugged;
    }

    //------------------------------------------------------------------------
    // GBatteryListener
    //------------------------------------------------------------------------
    @Override
    public void updateStatus(int level, boolean plugged, boolean present)
    {
        applyStatus(level, plugged, present);
    }

    /**
     * Listeners hear only a change of the level class (good or low), of charging or of presence.
     */
    private void applyStatus(int level, boolean plugged, boolean present)
    {
        // Taken before the new values, to tell a change of class from a change of level: 40 to 30
        // fires nothing, 16 to 15 fires.
        boolean wasOk = isBatteryOk();
        boolean wasGood = isBatteryLevelGood();
        boolean wasPlugged = _plugged;
        boolean wasPresent = _present;

        _level = level;
        _plugged = plugged;
        _present = present;

        boolean ok = isBatteryOk();
        // An event can fire while ok stays the same, for instance when plugging in at a good
        // level.
        if ((wasGood != isBatteryLevelGood()) || (wasPlugged != _plugged) || (wasPresent != _present))
        {
            Debug.log(3, "[BatteryManager.updateStatus] level:" + _level + " plugged:" + _plugged + " ok:" + ok);
            if (null != _briroto)
            {
                // The manager itself is the extra.
                eventsOccurred(_briroto, 6, 1, Helpers.wrapThis(this));

                // A battery that turns bad stops posting and the wake lock; one that recovers
                // posts what is waiting
                if ((wasOk != ok) && _briroto.isStarted())
                {
                    // A change of ok alone never posts; doPost runs only when okToPost agrees.
                    if (_briroto.okToPost())
                    {
                        _briroto.getServerPost().doPost();
                    }
                }
            }
        }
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
    private GBatteryProvider _provider;
    private CommonSink _sink;
    private int _level;
    private boolean _plugged;
    private boolean _present;
}
