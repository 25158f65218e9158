/*
 * Holds a Wi-Fi network's SSID and BSSID, set once in the constructor, and compares two such
 * objects field by field.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

class WifiConnectionInfo implements GWifiInfo
{
    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    public WifiConnectionInfo(String ssid, String bssid)
    {
        m_ssid = ssid;
        m_bssid = bssid;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GWifiInfo implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getSSID()
    {
        return m_ssid;
    }

    @Override
    public String getBSSID()
    {
        return m_bssid;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCommon implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isEqual(GCommon other)
    {
        // A null argument survives the cast and makes the method return false.
        WifiConnectionInfo otherInfo = (WifiConnectionInfo) other;
        // Both SSID and BSSID must match; if only one of them matches, the result is false.
        return (null != otherInfo) &&
                Helpers.safeEquals(m_ssid, otherInfo.m_ssid) &&
                Helpers.safeEquals(m_bssid, otherInfo.m_bssid)
                ;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    private String              m_ssid;
    private String              m_bssid;
}
