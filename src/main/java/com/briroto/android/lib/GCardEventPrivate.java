/*
 * Write-side of the public card event: setters for its ids, its kind and type, the owning card,
 * user and member, a primitive payload and two timestamps.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the setters the parser fills a card event with.
 */
interface GCardEventPrivate extends GCardEvent
{
    void setId(String id);

    void setKind(String kind);

    void setType(String type);

    void setCardId(String cardId);

    void setUserId(String userId);

    void setCardMemberId(String cardMemberId);

    void setData(GPrimitive data);

    void setLastModifiedTime(long lastModifiedTime);

    void setCreatedTime(long createdTime);
}
