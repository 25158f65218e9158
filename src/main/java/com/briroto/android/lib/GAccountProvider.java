package com.briroto.android.lib;

/**
 * A source of an existing account, such as the account another app shares.
 */
public interface GAccountProvider
{
    /**
     * This listener hears whether the import worked.
     */
    void setAccountListener(GAccountImportListener listener);

    /**
     * Starts providing an account for the device; false when it has none to provide.
     */
    boolean create(String deviceId);

    void cancel();
}
