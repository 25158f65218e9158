package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Names and ids of the hand-off providers the SDK knows.
 */
class HandoffConstants
{
    /**
     * The display name of the provider that hands tickets over through the server.
     */
    public static String TICKET_HANDOFF_PROVIDER()
    {
        // Differs from the id only in case; the id, not this name, is what goes to the server.
        return Helpers.staticString("Ticket");
    }

    /**
     * The id of that provider, sent as the new owner of a ticket handed over.
     */
    public static String TICKET_HANDOFF_PROVIDER_ID()
    {
        return Helpers.staticString("ticket");
    }
}
