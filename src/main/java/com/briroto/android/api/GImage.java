package com.briroto.android.api;

import com.briroto.android.core.GDrawable;

/**
 * An image loaded from a URL into the image cache, such as an avatar; its listeners hear when it
 * loads.
 */
public interface GImage extends GEventSink
{
    String getUrl();

    /**
     * The load state, 0 to 3.
     */
    int getState();

    /**
     * Starts loading the image; returns false if it cannot be loaded.
     */
    boolean load();

    void unload();

    /**
     * Ready once the image's listeners have heard that it loaded.
     */
    GDrawable getDrawable();
}
