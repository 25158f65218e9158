package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;

/**
 * The protocol versions of both roles and the handshake failure reasons of session_response.
 */
public class RpcConstants
{
    /**
     * The version a Consumer offers in session_request; the same as CONSUMER_PROTOCOL_VERSION_DOUBLE.
     */
    public static String CONSUMER_PROTOCOL_VERSION_STRING()
    {
        // Must stay the same value as CONSUMER_PROTOCOL_VERSION_DOUBLE; one is sent and the other
        // is compared.
        return Helpers.staticString("1.6");
    }

    public static double CONSUMER_PROTOCOL_VERSION_DOUBLE()
    {
        return 1.6;
    }

    /**
     * The newest Consumer version a Provider accepts.
     */
    public static double PROVIDER_PROTOCOL_VERSION_DOUBLE()
    {
        // upgrade() on a Provider refuses any Consumer version above this.
        return 1.6;
    }

    public static String INVALID_ARGUMENTS()
    {
        return Helpers.staticString("invalid_arguments");
    }

    public static String INVALID_VERSION()
    {
        return Helpers.staticString("invalid_version");
    }

    public static String VERSION_NOT_SUPPORTED()
    {
        return Helpers.staticString("version_not_supported");
    }
}
