/*
 * Tracks battery level, charging state and presence from the sticky battery-changed broadcast, and
 * holds an optional partial wake lock. The class acts as its own BroadcastReceiver: start
 * registers it once, guarded by m_registered, and stop unregisters it and then releases the wake
 * lock in every case. Each broadcast updates the cached percentage, plugged flag and present flag,
 * then passes all three to the listener if one is set. The getters return these cached values,
 * which keep their defaults until the first broadcast arrives.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.briroto.android.lib.Debug;

class BatteryProvider extends BroadcastReceiver implements GBatteryProvider
{
    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    public BatteryProvider(Context context)
    {
        m_context = context;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GBattery Provider implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setBatteryListener(GBatteryListener listener)
    {
        // Remember who it is to inform
        m_listener = listener;
    }

    @Override
    public void start()
    {
        try
        {
            // Register if we aren't already receiving updates
            if (!m_registered)
            {
                // Repeated start calls register the receiver only once.
                m_registered = true;
                m_context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
        catch (Throwable t) {  Debug.ex(t, false);  }
    }

    @Override
    public void stop()
    {
        try
        {
            // Unregister if we're receiving updates
            if (m_registered)
            {
                m_registered = false;
                // Unregistering a receiver that is not registered throws, which the flag prevents.
                m_context.unregisterReceiver(this);
            }
        }
        catch (Throwable t) {  Debug.ex(t, false);  }
        finally
        {
            // Placed in finally so the wake lock is released even when unregistering throws.
            releaseWakeLock();
        }
    }

    @Override
    public int getLevel()
    {
        // Stays at -1 until the first battery broadcast has been handled.
        return m_level;
    }

    @Override
    public boolean isPlugged()
    {
        return m_plugged;
    }

    @Override
    public boolean isPresent()
    {
        return m_present;
    }

    ///////////////////////////////////////////////////////////////////////////
    // BroadcastReceiver overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // We'll get both going on and coming off the charger
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action))
        {
            try
            {
                // Get the current state params
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // A missing level and scale both default to 100, which yields 100 percent.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
                Debug.log(3, "[BatteryProvider.onReceive] level:" + level + " plugged:" + plugged + " present:" + present);

                // A non-zero level is treated as a present battery
                if (level > 0)
                {
                    present = true;
                }

                // Apply the params
                m_level = (level * 100) / scale;
                // Any non-zero plug source counts as plugged.
                m_plugged = plugged > 0;
                m_present = present;

                // If we have a listener let them know what's going on
                if (null != m_listener)
                {
                    // Called after all three fields are set, so getters used inside the listener
                    // already see the new values.
                    m_listener.updateStatus(m_level, m_plugged, m_present);
                }
            }
            catch (Throwable t) {  Debug.ex(t, false);  }
        }
    }

    @Override
    public void acquireWakeLock()
    {
        // If we're aren't already holding it then grab the wake lock
        if (null == m_wakeLock)
        {
            // A second acquire while a lock is held does nothing, so one release always matches.
            try
            {
                Debug.log(1, "[BatteryProvider::acquireWakeLock] Acquiring wake lock");
                PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may turn off; the tag
                // includes the package name.
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Briroto-" + m_context.getPackageName());
                m_wakeLock.acquire();
            }
            catch (Throwable t) {  Debug.ex(t, false);  }
        }
    }

    @Override
    public void releaseWakeLock()
    {
        // If we're holding it then release the wake lock
        if (null != m_wakeLock)
        {
            try
            {
                Debug.log(1, "[BatteryProvider::releaseWakeLock] Releasing wake lock");
                m_wakeLock.release();
            }
            catch (Throwable t) {  Debug.ex(t, false);  }
            // Cleared even if release threw, so the next acquireWakeLock builds a new lock.
            m_wakeLock = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    private Context                                 m_context = null;
    /**
     * True between a successful start and the next stop.
     */
    private boolean                                 m_registered = false;
    private GBatteryListener                        m_listener = null;
    private int                                     m_level = -1;
    private boolean                                 m_plugged = false;
    /**
     * Defaults to true, so a battery that has not been reported yet counts as present.
     */
    private boolean                                 m_present = true;
    private PowerManager.WakeLock                   m_wakeLock = null;
}
