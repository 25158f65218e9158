package com.briroto.android.hal;

/**
 * Reports the Wi-Fi connection.
 */
public interface GWifiProvider
{
    void start(GWifiListener listener);

    void stop();

    /**
     * The interval is in seconds, unlike the milliseconds elsewhere in hal.
     */
    void enablePulling(boolean value, int seconds);

    /**
     * The current connection, or null.
     */
    GWifiInfo getConnectionInfo();
}
