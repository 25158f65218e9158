package com.briroto.android.api;

/**
 * A trigger that fires at a given time.
 */
public interface GChronoTrigger extends GTrigger
{
    long getTime();
}
