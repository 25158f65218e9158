package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A card: a shared group whose members share or request live locations, invite people and see an
 * activity feed. Listener 22 reports its changes.
 */
public interface GCard extends GEventSink
{
    String getId();

    String getTypeId();

    String getName();

    /**
     * 1 local or cancelled, 2 being created, 8 joining by invite code, 16 active, 32 leaving,
     * 64 create failed, 128 join failed.
     */
    int getState();

    /**
     * Returns the member that stands for the current user, or null.
     */
    GCardMember getSelfMember();

    GArray<GCardMember> getMembers();

    /**
     * This takes the member id within this card, not the user id; findMemberByUserId takes that
     * one.
     */
    GCardMember findMemberByMemberId(String memberId);

    GCardMember findMemberByUserId(String userId);

    GCardInvite findInviteByInviteId(String inviteId);

    GArray<GCardInvite> getInvites();

    GCardActivity getActivity();

    long getCreatedTime();

    long getLastModifiedTime();

    boolean updateName(String name);

    /**
     * Shares the ticket of a card ticket of aspect 1 with the card.
     */
    boolean startSharing(GCardTicket ticket);

    boolean stopSharing();

    /**
     * Tells whether a member's request (aspect 2) from this card may be answered: the user has
     * not declined it and it is newer than the user's own shared ticket.
     */
    boolean shouldReply(GCardTicket ticket);

    /**
     * Asks the card's members for their locations with a card ticket of aspect 2.
     */
    boolean startRequesting(GCardTicket ticket);

    boolean stopRequesting();

    /**
     * Once a request is declined, shouldReply returns false for it.
     */
    boolean declineRequest(GCardTicket ticket);

    boolean sendCardInvite(GCardInvite invite);

    boolean deleteCardInvite(GCardInvite invite);

    boolean acceptCardRequest(GCardInvite invite);

    /**
     * Removes a member; removing the self member leaves the card.
     */
    boolean deleteMember(GCardMember member);

    /**
     * True when the self member has acknowledged the newest activity event.
     */
    boolean isAcknowledged();
}
