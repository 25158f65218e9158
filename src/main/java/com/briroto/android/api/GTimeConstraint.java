package com.briroto.android.api;

/**
 * The time limits of a trigger.
 */
public interface GTimeConstraint
{
}
