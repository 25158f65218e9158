/*
 * Combines an invite record with an event sink. The getters and setters store the invite's ids,
 * times, base invite and the inviter and invitee descriptors, which CardParser.readInvite fills.
 * Every listener and context call is forwarded to one CommonSink built in the constructor, and
 * eventsOccurred hands that sink this object as the event source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardInviteImpl implements GCardInvitePrivate
{
    ///// GCARDINVITEPRIVATE //////////////////////////////////////////////////////////

    @Override
    public long getCreatedTime()
    {
        return createdTime;
    }

    @Override
    public long getLastModifiedTime()
    {
        return this.lastModifiedTime;
    }

    @Override
    public GInvite getInvite()
    {
        return invite;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getCardId()
    {
        return cardId;
    }

    @Override
    public GCardMemberDescriptor getInviter()
    {
        return inviter;
    }

    @Override
    public GCardMemberDescriptor getInvitee()
    {
        return invitee;
    }

    @Override
    public void setCreatedTime(long lastModifiedTime)
    {
        // Stores into createdTime despite the parameter name; readInvite feeds it the created_time
        // value.
        this.createdTime = lastModifiedTime;
    }

    @Override
    public void setLastModifiedTime(long lastModifiedTime)
    {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    public void setInvite(GInvite invite)
    {
        // readInvite creates a base invite only when this is null, and on later syncs updates the
        // same object in place.
        this.invite = invite;
    }

    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    @Override
    public void setInviter(GCardMemberDescriptor inviter)
    {
        // readInvite sets the inviter only while it is null, so a value set here survives later
        // server syncs.
        this.inviter = inviter;
    }

    @Override
    public void setInvitee(GCardMemberDescriptor invitee)
    {
        // Same rule as the inviter: readInvite leaves a non-null invitee unchanged.
        this.invitee = invitee;
    }


    ///// GCARDINVITE /////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(GEventListener listener)
    {
        // Listener bookkeeping lives entirely in the sink; this object keeps no listener list of
        // its own.
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }


    ///// GEVENTSINK //////////////////////////////////////////////////////////////////

    @Override
    public void eventsOccurred(GBriroto briroto, int code, int p1, Object p2)
    {
        // Passes this object, wrapped, as the source ahead of the briroto instance, the code and
        // both parameters.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, code, p1, p2);
    }

    @Override
    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink obj)
    {
        sink.deriveContext(obj);
    }


    ///// CONSTRUCTOR /////////////////////////////////////////////////////////////////

    public CardInviteImpl()
    {
        // The sink exists from construction, so every forwarding method can be called right away.
        sink = new CommonSink(Helpers.staticString("CardActivity"));
    }


    ///// PRIVATE VARIABLES ///////////////////////////////////////////////////////////

    private long createdTime;
    private long lastModifiedTime;
    private String id;
    private String cardId;
    private GInvite invite;
    private GCardMemberDescriptor inviter;
    private GCardMemberDescriptor invitee;
    /**
     * Shared by all listener and context methods and assigned only in the constructor.
     */
    private CommonSink sink;
}
