package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Id, name and icon of an app.
 */
public interface GAppProfile
{
    String getId();

    String getName();

    GImage getIcon();

    boolean isEqual(GCommon other);

    /**
     * This writes the profile into the primitive, in the form decode reads back.
     */
    void encode(GPrimitive primitive, int flags);

    void decode(GPrimitive primitive);
}
