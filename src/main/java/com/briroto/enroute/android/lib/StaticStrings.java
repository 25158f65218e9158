package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Marks the key and value strings of EnRoute, like H.str. The text is returned unchanged.
 */
class StaticStrings
{
    public static String str(String value)
    {
        // Goes through Helpers.staticString, so strings here are marked the same way as in the
        // rest of the SDK.
        return Helpers.staticString(value);
    }
}
