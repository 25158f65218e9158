package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Hears the outcome of importing an account that another app shares.
 */
public interface GAccountImportListener
{
    /**
     * Gives the shared account as data; the other form gives its credentials.
     */
    void accountImported(GPrimitive account);

    /**
     * @param oldDeviceId the device id the account was used with before
     */
    void accountImported(String id, String password, String oldDeviceId);

    void failedToImport(boolean revoked, int revision);
}
