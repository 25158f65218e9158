package com.briroto.android.api;

/**
 * A trigger that fires on entering or leaving a region.
 */
public interface GGeoTrigger extends GTrigger
{
}
