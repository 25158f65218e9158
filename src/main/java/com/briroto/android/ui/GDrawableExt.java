package com.briroto.android.ui;

import android.graphics.drawable.BitmapDrawable;

/**
 * A drawable that can be shown in an Android view.
 */
public interface GDrawableExt
{
    /**
     * A BitmapDrawable, so any Android view that takes a drawable can show it.
     */
    BitmapDrawable getImage();
}
