package com.briroto.android.core;

/**
 * Common base of the SDK's data and listener types. It carries no members of its own.
 */
public interface GCommon
{
}
