/*
 * Gives the SSID of the current Wi-Fi network, with activate and deactivate binding the monitor to
 * a library instance.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package private */ interface WifiMonitor extends GCommon {
    public void activate(final GBrirotoPrivate briroto);
    public void deactivate();
    public String getSSID();
}
