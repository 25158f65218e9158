package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;

/**
 * The device owner's own name and picture.
 */
public interface GUserProfile
{
    /**
     * Reads the profile; true if found.
     */
    boolean fetch();

    /**
     * Read after fetch returns true; name and avatar come from it.
     */
    String getName();

    GDrawable getAvatar();
}
