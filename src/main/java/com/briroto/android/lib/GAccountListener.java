package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;

/**
 * Hears how creating or logging in to the user's account went.
 */
interface GAccountListener
{
    /**
     * The id and password of the new account, in the form login() takes them.
     */
    void accountCreated(String id, String password);

    /**
     * Asks to create the account again from the given account data.
     */
    void retryAccountCreate(GPrimitive account);

    void failedToCreate(boolean revoked, int revision, GServerError error);

    /**
     * @param time the login time from the server
     */
    void loggedIn(String id, long time);

    /**
     * The revision is the one passed to failedToCreate as well.
     */
    void failedToLogin(int revision, GServerError error);
}
