package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GEventListener;

/**
 * Adds start and stop, the setters the server sync uses, and member and invite bookkeeping to a
 * card.
 */
public interface GCardPrivate extends GCard, GEventListener
{
    /**
     * The instance the card was started with, or null while it is stopped.
     */
    GBrirotoPrivate getBriroto();

    /**
     * After start, getBriroto returns this instance; after stop, null.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    void setId(String cardId);

    void setTypeId(String typeId);

    void setName(String name);

    /**
     * The state is a plain int; 8 marks a card being joined.
     */
    void setState(int state);

    /**
     * The invite code a card being joined (state 8) is accepted with.
     */
    void setInviteCode(String inviteCode);

    /**
     * Reads back the code that setInviteCode stores.
     */
    String getInviteCode();

    /**
     * Members and invites are added and removed one at a time, as private types.
     */
    void addMember(GCardMemberPrivate member);

    void removeMember(GCardMemberPrivate member);

    void addInvite(GCardInvitePrivate invite);

    void removeInvite(GCardInvitePrivate invite);

    /**
     * Both times are long values; this interface does not fix their unit.
     */
    void setCreatedTime(long createdTime);

    void setLastModifiedTime(long lastModifiedTime);
}
