/*
 * Each method returns one fixed snake_case error code, passed through Helpers.staticString like
 * the other strings of the rpc package. The class holds no state, so the methods can be called in
 * any order and each call gives the same text.
 */
package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;

/**
 * The error codes a Provider sends back in error_response.
 */
public class RpcErrors
{
    /**
     * The returned text is what goes on the wire, so changing a string changes what the peer
     * receives.
     */
    public static String INVALID_BODY()
    {
        return Helpers.staticString("invalid_body");
    }

    public static String INVALID_DURATION()
    {
        return Helpers.staticString("invalid_duration");
    }

    public static String INVALID_CODE()
    {
        return Helpers.staticString("invalid_code");
    }

    public static String INVALID_SOURCE()
    {
        return Helpers.staticString("invalid_source");
    }

    public static String INVALID_MESSAGE()
    {
        return Helpers.staticString("invalid_message");
    }

    public static String INVALID_DESTINATION()
    {
        return Helpers.staticString("invalid_destination");
    }

    public static String INVALID_INVITES()
    {
        return Helpers.staticString("invalid_invites");
    }

    public static String INVALID_INVITE()
    {
        return Helpers.staticString("invalid_invite");
    }

    public static String INVITE_CODE_NOT_FOUND()
    {
        return Helpers.staticString("invite_code_not_found");
    }

    public static String INVALID_ACTION()
    {
        return Helpers.staticString("invalid_action");
    }

    public static String PAIRING_CODE_NOT_FOUND()
    {
        return Helpers.staticString("pairing_code_not_found");
    }

    public static String USER_ID_NOT_FOUND()
    {
        return Helpers.staticString("user_id_not_found");
    }

    public static String CODE_OR_ID_REQUIRED()
    {
        return Helpers.staticString("code_or_id_required");
    }
}
