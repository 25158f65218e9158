package com.briroto.android.core;

/**
 * An image.
 */
public interface GDrawable
{
}
