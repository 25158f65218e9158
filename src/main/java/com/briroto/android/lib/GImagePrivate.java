package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Adds the setters an image cache and its loaders use.
 */
public interface GImagePrivate extends GImage
{
    /**
     * Ties the image to a cache; the parameter is the public GImageCache type.
     */
    void attachCache(GImageCache cache);

    void setUrl(String url);

    /**
     * The hash code is a String here, unlike the int of Object.hashCode().
     */
    void setHashCode(String hashCode);

    void setState(int state);

    void setDrawable(GDrawablePrivate drawable);
}
