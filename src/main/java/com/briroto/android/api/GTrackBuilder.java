package com.briroto.android.api;

/**
 * Builds a track (BrirotoFactory.createTrackBuilder).
 */
public interface GTrackBuilder
{
}
