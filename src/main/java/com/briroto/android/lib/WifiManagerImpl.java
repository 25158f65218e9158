/*
 * Activates the monitor registered for the Wi-Fi network in use and deactivates all others.
 * Monitors are registered by SSID with add; start creates the platform Wi-Fi provider and hands it
 * this manager, and setActive(true) reads the current connection and routes it to connected or
 * disconnected. stop deactivates everything and clears the briroto reference, after which
 * connected and disconnected do nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GWifiInfo;
import com.briroto.android.hal.GWifiProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class WifiManagerImpl implements GWifiManager
{
    public WifiManagerImpl()
    {
        _ssidMap = new GHashtable<String, WifiMonitor>();
    }

    //------------------------------------------------------------------------
    // gwifimanager implementation
    //------------------------------------------------------------------------
    @Override
    public void add(WifiMonitor wifiMonitor)
    {
        // A second monitor with the same SSID replaces the first in the map.
        _ssidMap.put(wifiMonitor.getSSID(), wifiMonitor);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _wifiProvider = HalFactory.createWifiProvider(_briroto.getContextHolder().getContext(), _briroto.getHandler());
        _wifiProvider.start(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        deactivateAll();
        _wifiProvider.stop();
        _wifiProvider = null;
        _briroto = null;
    }

    /**
     * Needs start to have run, since it reads from the provider; passing false does nothing.
     */
    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            GWifiInfo wifiInfo = _wifiProvider.getConnectionInfo();
            if (null != wifiInfo)
            {
                connected(wifiInfo);
            }
            else
            {
                disconnected(wifiInfo);
            }
        }
    }

    @Override
    public GWifiProvider getWifiProvider()
    {
        return _wifiProvider;
    }

    @Override
    public void connected(GWifiInfo wifiInfo)
    {
        if ((null != _briroto) && (null != wifiInfo))
        {
            String ssid = wifiInfo.getSSID();
            // Connection info equal to the last one is ignored, so repeated reports do not
            // deactivate and reactivate the same monitor.
            if (!Helpers.isEmpty(ssid) && !wifiInfo.isEqual(_currentWifiInfo))
            {
                Debug.log(3, "[WifiManager.connected] Connected to: " + ssid);
                _currentWifiInfo = wifiInfo;
                deactivateAll();
                // Double quotes are removed before lookup, so a reported SSID of Office wrapped in
                // quotes finds the monitor added as Office; the stored connection info keeps the
                // original value.
                ssid = ssid.replace("\"", "");
                WifiMonitor monitor = _ssidMap.get(ssid);
                if (null != monitor)
                {
                    monitor.activate(_briroto);
                }
            }
        }
    }

    @Override
    public void disconnected(GWifiInfo wifiInfo)
    {
        // Clearing the last connection info lets a later connect to the same network activate its
        // monitor again.
        if (null != _briroto)
        {
            deactivateAll();
            _currentWifiInfo = null;
            Debug.log(3, "[WifiManager.disconnected]");
        }
    }

    //------------------------------------------------------------------------
    // Internal functions
    //------------------------------------------------------------------------
    private void deactivateAll()
    {
        Enumeration<String> keys = _ssidMap.keys();
        while (keys.hasMoreElements())
        {
            String ssid = keys.nextElement();
            WifiMonitor monitor = _ssidMap.get(ssid);
            monitor.deactivate();
        }
    }

    //------------------------------------------------------------------------
    // Private members
    //------------------------------------------------------------------------
    private GHashtable<String, WifiMonitor> _ssidMap;
    private GBrirotoPrivate _briroto;
    private GWifiProvider _wifiProvider;
    private GWifiInfo _currentWifiInfo;
}
