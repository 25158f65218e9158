package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;

/**
 * Adds the setters of a card member descriptor.
 */
interface GCardMemberDescriptorPrivate extends GCardMemberDescriptor
{
    /**
     * Three ids: the descriptor's own, its user's and its card's.
     */
    void setId(String id);

    void setUserId(String userId);

    void setCardId(String cardId);
}
