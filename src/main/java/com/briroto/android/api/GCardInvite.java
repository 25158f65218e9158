package com.briroto.android.api;

/**
 * An invitation into a card, wrapping the invite that reaches the invitee. Listener 25 reports its
 * progress.
 */
public interface GCardInvite extends GEventSink
{
    String getId();

    String getCardId();

    GInvite getInvite();

    /**
     * The inviter and the invitee are named by their ids only, through member descriptors.
     */
    GCardMemberDescriptor getInviter();

    GCardMemberDescriptor getInvitee();

    long getCreatedTime();

    long getLastModifiedTime();
}
