package com.briroto.android.api;

/**
 * Place search; the SDK only starts and stops it.
 */
public interface GPlaceSearchEngine
{
}
