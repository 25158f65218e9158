/*
 * Reports Wi-Fi connects and disconnects to a single GWifiListener and answers direct queries for
 * the current connection. start registers a receiver for network-state broadcasts. On CONNECTED
 * the receiver passes the SSID and BSSID, taken from the broadcast or, if the broadcast lacks
 * them, from WifiManager; on DISCONNECTED it passes null. stop unregisters the receiver and clears
 * the context, listener and receiver fields.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class AndroidWifiProvider implements GWifiProvider
{
    ///////////////////////////////////////////////////////////////////////////
    // Internal class
    ///////////////////////////////////////////////////////////////////////////

    private class WifiStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Events are dropped while no listener is set.
                if (null != m_listener)
                {
                    String action = intent.getAction();
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
                    {
                        // Get the network state information
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        NetworkInfo.State state = networkInfo.getState();
                        // Other states, such as connecting or suspended, are ignored; only
                        // CONNECTED and DISCONNECTED reach the listener.
                        if (NetworkInfo.State.CONNECTED == state)
                        {
                            // Extract the Wifi connection state
                            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                            // The broadcast may lack the Wi-Fi info extra, so the current
                            // connection is read from WifiManager through the application context
                            // instead.
                            if (null == wifiInfo)
                            {
                                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                wifiInfo = wifiManager.getConnectionInfo();
                            }
                            m_listener.connected(fromWifiInfo(wifiInfo));
                        }
                        else if (NetworkInfo.State.DISCONNECTED == state)
                        {
                            // A disconnect is reported with null rather than with the last
                            // connection's details.
                            m_listener.disconnected(null);
                        }
                    }
                }
            }
            catch (Throwable t) { /* ignored */ }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    public AndroidWifiProvider(Context context)
    {
        m_context = context;
    }

    public static WifiConnectionInfo fromWifiInfo(WifiInfo wifiInfo)
    {
        // Only the SSID and BSSID are kept, in the form WifiInfo returns them.
        return new WifiConnectionInfo(wifiInfo.getSSID(), wifiInfo.getBSSID());
    }

    ///////////////////////////////////////////////////////////////////////////
    // GWifiProvider implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void start(GWifiListener listener)
    {
        m_listener = listener;
        m_receiver = new WifiStateReceiver();
        m_context.registerReceiver(m_receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void stop()
    {
        m_context.unregisterReceiver(m_receiver);
        m_context = null;
        m_receiver = null;
        m_listener = null;
    }

    @Override
    public void enablePulling(boolean value, int seconds)
    {
    }

    @Override
    public GWifiInfo getConnectionInfo()
    {
        try
        {
            // Any failure in this lookup, such as a missing service, ends in the null return
            // below.
            WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo)
            {
                return fromWifiInfo(wifiInfo);
            }
        }
        catch (Throwable t) { /* ignored */ }
        // Null means either that no connection info was available or that the lookup failed.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    private Context                 m_context;
    /**
     * Holds one listener at a time; each start replaces the previous one.
     */
    private GWifiListener           m_listener;
    private WifiStateReceiver       m_receiver;
}
