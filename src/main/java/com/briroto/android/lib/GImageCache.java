package com.briroto.android.lib;

/**
 * The cache that loads and holds the SDK's images.
 */
public interface GImageCache
{
}
