package com.briroto.android.api;

import com.briroto.android.hal.Helpers;

/**
 * String constants shared with the server: linked account types and ticket visibility values.
 */
public class GC
{
    /**
     * The account type of a pairing code account (see PairingRequest).
     */
    public static String LINKED_ACCOUNT_TYPE_PAIRING()
    {
        return Helpers.staticString("pairing");
    }

    /**
     * Each of these returns the exact text shared with the server, so the spelling must stay as it
     * is.
     */
    public static String LINKED_ACCOUNT_TYPE_FACEBOOK()
    {
        return Helpers.staticString("facebook");
    }

    public static String LINKED_ACCOUNT_TYPE_TWITTER()
    {
        return Helpers.staticString("twitter");
    }

    public static String LINKED_ACCOUNT_TYPE_EVERNOTE()
    {
        return Helpers.staticString("evernote");
    }

    /**
     * The ticket shows the sharer's location to its viewers.
     */
    public static String TICKET_VISIBILITY_LOCATION_VISIBLE()
    {
        return Helpers.staticString("location_visible");
    }

    /**
     * The ticket stays, but the sharer's location is hidden from its viewers.
     */
    public static String TICKET_VISIBILITY_LOCATION_HIDDEN()
    {
        return Helpers.staticString("location_hidden");
    }
}
