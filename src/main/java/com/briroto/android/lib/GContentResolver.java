package com.briroto.android.lib;

/**
 * The SDK's content resolver; the tree calls no member on it yet.
 */
interface GContentResolver
{
}
