package com.briroto.android.hal;

/**
 * Hears the outcome of one SMS sent through GSmsProvider.
 */
public interface GSmsListener
{
    /**
     * The extra argument is passed as null.
     */
    void complete(boolean success, int status, String error, Object extra);
}
