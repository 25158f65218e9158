/*
 * Write-side of a card invite, which also extends GCommon; it ties a card and a general invite to
 * the member descriptors of inviter and invitee.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GCommon;

/**
 * Adds the setters of a card invite.
 */
public interface GCardInvitePrivate extends GCardInvite, GCommon
{
    void setId(String id);

    void setCardId(String cardId);

    void setInvite(GInvite invite);

    /**
     * Inviter and invitee are member descriptors rather than full card members.
     */
    void setInviter(GCardMemberDescriptor inviter);

    void setInvitee(GCardMemberDescriptor invitee);

    void setCreatedTime(long createdTime);

    void setLastModifiedTime(long lastModifiedTime);
}
