package com.briroto.android.lib;

import com.briroto.android.api.GCardType;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the setters the card-type loader fills a card type with.
 */
interface GCardTypePrivate extends GCardType
{
    void setId(String id);

    void setName(String name);

    void setCategory(String category);

    void setDescription(String description);

    /**
     * addNotification appends, so the list is cleared first when it is filled anew.
     */
    void clearNotifications();

    void addNotification(GPrimitive notification);
}
