package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * One event of a card's activity feed, as the server reports it.
 */
public interface GCardEvent
{
    String getId();

    /**
     * The event type, such as "member_added" or "member_started_sharing".
     */
    String getType();

    String getCardId();

    String getCardMemberId();

    String getUserId();

    /**
     * isNativeKind is true just when this is "native".
     */
    String getKind();

    /**
     * True when the kind is "native".
     */
    boolean isNativeKind();

    GPrimitive getData();

    long getLastModifiedTime();

    long getCreatedTime();
}
