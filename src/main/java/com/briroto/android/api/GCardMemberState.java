package com.briroto.android.api;

/**
 * A card member's state on the server.
 */
public interface GCardMemberState
{
    /**
     * The time the member last acknowledged the card's activity, 0 if never.
     */
    long getLastAcknowledgeTime();
}
