package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;

/**
 * Adds start and stop, the setters the server sync uses and the deleting flag to a card member.
 */
public interface GCardMemberPrivate extends GCardMember
{
    /**
     * Takes the instance the member runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    void setId(String id);

    void setUserId(String userId);

    void setCardId(String cardId);

    /**
     * The invite is kept as an id, while the inviter is a descriptor.
     */
    void setInviteId(String inviteId);

    void setInviter(GCardMemberDescriptor inviter);

    /**
     * Ticket and request are separate slots of the same GCardTicketPrivate type.
     */
    void setTicket(GCardTicketPrivate ticket);

    void setRequest(GCardTicketPrivate request);

    void setCreatedTime(long createdTime);

    void setLastModifiedTime(long lastModifiedTime);

    /**
     * Set while a delete of this member is in flight.
     */
    void setDeleting(boolean deleting);

    /**
     * Reports the flag that setDeleting sets.
     */
    boolean isDeleting();
}
