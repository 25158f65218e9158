/*
 * Interface for one Wi-Fi connection, comparable to another GCommon via isEqual.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * A Wi-Fi connection.
 */
public interface GWifiInfo extends GCommon
{
    String getSSID();

    String getBSSID();

    boolean isEqual(GCommon other);
}
