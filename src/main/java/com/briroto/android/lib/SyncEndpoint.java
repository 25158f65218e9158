package com.briroto.android.lib;

/**
 * Marks an endpoint that syncs the user's data in general (see GApiEndpoint.shouldAdd).
 */
interface SyncEndpoint
{
}
