package com.briroto.android.api;

/**
 * A group of users; its events reach the listeners added to it.
 */
public interface GGroup extends GEventSink
{
    /**
     * Call load on the avatar and listen to it to learn when its drawable is ready.
     */
    GImage getAvatar();
}
