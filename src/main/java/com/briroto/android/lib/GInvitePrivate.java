/*
 * Write-side of an invite: setters for its fields, state and timestamps, the owning ticket's id, a
 * linked person, viewer lists created on request, and conversion to and from primitives.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the setters, storage and viewer lists of an invite.
 */
public interface GInvitePrivate extends GInvite
{
    void setType(int type);

    void setSubtype(String subtype);

    void setName(String name);

    void setAddress(String address);

    void setText(String text);

    void setCode(String code);

    void setUrl(String url);

    void setState(int state);

    void setVisible(boolean visible);

    void setCreateOnly(boolean createOnly);

    void setCreatedTime(long createdTime);

    void setLastViewTime(long lastViewTime);

    /**
     * Plain counts, kept apart from the user lists behind getViewerUsers and getViewingUsers.
     */
    void setViewers(int viewers);

    void setViewing(int viewing);

    String getTicketId();

    void setTicketId(String ticketId);

    String getMessage();

    GPerson getPerson();

    void setPerson(GPerson person);

    /**
     * Creates the lists of viewer and viewing users that are asked for.
     */
    void allocateViewers(boolean viewers, boolean viewing);

    GInviteViewers getViewerUsers();

    GInviteViewers getViewingUsers();

    /**
     * Reads the invite's fields from a primitive, the reverse of encode.
     */
    void decode(GPrimitive source);

    /**
     * Writes into a Primitive rather than a GPrimitive, passing the flags through.
     */
    void encode(Primitive target, int flags);
}
