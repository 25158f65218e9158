package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Constants of the core SDK's own use, such as the source names of tickets.
 */
class GCP
{
    /**
     * The source of a ticket made from an opened URL that names no source or return URL.
     */
    public static String SOURCE_URL()
    {
        // A method rather than a constant field, so every read of the source name goes through
        // Helpers.staticString.
        return Helpers.staticString("url");
    }
}
