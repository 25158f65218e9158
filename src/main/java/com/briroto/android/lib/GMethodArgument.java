package com.briroto.android.lib;

/**
 * A named extra of an app launch intent.
 */
interface GMethodArgument
{
    /**
     * 1 string, 2 int, 3 long, 4 float, 5 double, 6 boolean.
     */
    int getType();

    /**
     * The key of the extra in the launch intent.
     */
    String getName();

    /**
     * The value as text; string values may hold %...% template fields.
     */
    String getValue();
}
