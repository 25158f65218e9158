package com.briroto.android.api;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Invite;

/**
 * Converts invite types and ticket states to and from the names they travel under.
 */
public class BrirotoTools
{
    public static String inviteTypeEnumToString(int type)
    {
        return Invite.typeToString(type);
    }

    /**
     * 0 for an empty or unknown name.
     */
    public static int inviteTypeStringToEnum(String name)
    {
        return Invite.parseType(name);
    }

    /**
     * The name of a ticket state (one bit); an empty string for an unknown state.
     */
    public static String ticketStateEnumToString(int state)
    {
        // Only a single bit matches an entry. For example, 16 is 1 << 4 and gives "active", while
        // 17 matches nothing and gives an empty string.
        for (int i = 0; i < TICKET_STATES.length; ++i)
        {
            // The null slots stand for bits 8 and 32, which have no name.
            if (((1 << i) == state) && (null != TICKET_STATES[i]))
            {
                return TICKET_STATES[i];
            }
        }
        return Helpers.emptyString();
    }

    /**
     * The ticket state of a name; a ticket without a known state is a new one (1).
     */
    public static int ticketStateStringToEnum(String name)
    {
        if (!Helpers.isEmpty(name))
        {
            for (int i = 0; i < TICKET_STATES.length; ++i)
            {
                // Names match regardless of case. A null slot never matches, since
                // equalsIgnoreCase(null) is false.
                if (name.equalsIgnoreCase(TICKET_STATES[i]))
                {
                    // For example, "active" is at index 4, so the result is 1 << 4 = 16.
                    return (1 << i);
                }
            }
        }
        return 1;
    }

    // Ticket states by bit: 1 new, 2 sending, 4 requested, 16 active, 64 expired, 128 deleting,
    // 256 deleted, 512 failed, 1024 cancelled (8 and 32 are not used)
    private static final String[] TICKET_STATES = {
        Helpers.staticString("new"), Helpers.staticString("sending"), Helpers.staticString("requested"),
        null, Helpers.staticString("active"), null,
        Helpers.staticString("expired"), Helpers.staticString("deleting"), Helpers.staticString("deleted"),
        Helpers.staticString("failed"), Helpers.staticString("cancelled")
    };
}
