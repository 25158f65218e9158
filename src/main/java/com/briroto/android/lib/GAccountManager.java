package com.briroto.android.lib;

/**
 * Creates, imports and logs in to the user's account, one operation at a time.
 */
interface GAccountManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * This listener hears the outcome of create and login.
     */
    void setAccountListener(GAccountListener listener);

    /**
     * False while another account operation runs.
     */
    boolean create(String deviceId);

    /**
     * False while another account operation runs.
     */
    boolean login(String brirotoKey, String id, String password);

    void cancel();
}
