package com.briroto.android.hal.gms.common;

/**
 * The result of a failed Play Services connection, as the gms6 and gms7 layers wrap it.
 */
public abstract class ConnectionResult
{
    /**
     * The Play Services error code of the failed connection.
     */
    public abstract int getErrorCode();
}
