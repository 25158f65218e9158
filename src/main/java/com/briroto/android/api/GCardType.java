package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * An entry of the server's card-type catalogue, with its notification templates.
 */
public interface GCardType
{
    String getId();

    String getName();

    String getCategory();

    String getDescription();

    /**
     * Each template is a primitive with a "type" key, which findNotificationByType matches.
     */
    GArray<GPrimitive> getNotifications();

    /**
     * Returns the notification template whose "type" is the given one, or null.
     */
    GPrimitive findNotificationByType(String type);
}
