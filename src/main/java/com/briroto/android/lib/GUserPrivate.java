/*
 * Extends a public user with the setters and hooks the library calls on it: its link to the SDK,
 * id, self flag, location, nickname with sync flags, tickets, paired addReference and
 * removeReference calls, merging and storage.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the setters, tickets, references and storage of a user.
 */
public interface GUserPrivate extends GUser, GCommon
{
    void setBriroto(GBrirotoPrivate briroto);

    void setId(String id);

    void setSelf(boolean self);

    void setLocation(GLocation location);

    void setNicknameCore(String nickname);

    boolean isNicknameSynced();

    void setNicknameSynced(boolean synced);

    boolean isAvatarSynced();

    void addTicket(GTicketPrivate ticket);

    void removeTicket(GTicketPrivate ticket);

    GTicket findTicketByInviteCode(String code);

    GTicket getActiveStandalone();

    void addReference();

    void removeReference();

    void orderChanged();

    void merge(GUserPrivate user, GBrirotoPrivate briroto);

    void decode(GPrimitive source);

    /**
     * encode writes into the concrete Primitive type under the given flags, while decode reads
     * from any GPrimitive.
     */
    void encode(Primitive target, int flags);
}
