package com.briroto.android.lib;

/**
 * The address of a resource a content provider loads.
 */
interface GUri
{
    String getScheme();

    String getUriString();
}
