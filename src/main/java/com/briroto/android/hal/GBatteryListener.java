package com.briroto.android.hal;

/**
 * Hears battery changes.
 */
public interface GBatteryListener
{
    /**
     * The level is in percent.
     */
    void updateStatus(int level, boolean plugged, boolean present);
}
