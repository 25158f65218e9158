package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A third-party messaging app that invites can be sent through.
 */
public interface GApplication
{
    /**
     * The app's invite subtype.
     */
    String getId();

    String getName();

    GImage getIcon();

    /**
     * A new invite of type 11 (application) addressed to this app.
     */
    GInvite createInvite();

    boolean canAddressPerson();

    boolean isEqual(GCommon other);

    /**
     * This writes the app into the primitive, in the form decode reads back.
     */
    void encode(GPrimitive primitive, int flags);

    void decode(GPrimitive primitive);
}
