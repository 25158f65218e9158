/*
 * Shorthand that returns Helpers.staticString for the given key.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;

class H
{
    public static String str(String key)
    {
        return Helpers.staticString(key);
    }
}
