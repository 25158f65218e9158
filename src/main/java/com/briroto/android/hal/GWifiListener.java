package com.briroto.android.hal;

/**
 * Hears Wi-Fi connections come and go.
 */
public interface GWifiListener
{
    /**
     * Hears a new connection with its network info.
     */
    void connected(GWifiInfo wifiInfo);

    /**
     * The info may be null.
     */
    void disconnected(GWifiInfo wifiInfo);
}
