package com.briroto.android.api;

/**
 * Names a card member by its ids.
 */
public interface GCardMemberDescriptor
{
    /**
     * The member id within the card.
     */
    String getId();

    /**
     * The user's id, not the member id that getId returns.
     */
    String getUserId();

    String getCardId();
}
