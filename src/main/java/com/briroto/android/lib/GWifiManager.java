package com.briroto.android.lib;

import com.briroto.android.hal.GWifiListener;
import com.briroto.android.hal.GWifiProvider;

/**
 * Activates the Wi-Fi monitor of the network the device connects to.
 */
interface GWifiManager extends GWifiListener
{
    void add(WifiMonitor wifiMonitor);

    void start(GBrirotoPrivate briroto);

    void stop();

    void setActive(boolean active);

    GWifiProvider getWifiProvider();
}
