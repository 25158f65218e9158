/*
 * Holds one card event's fields as plain state, which CardParser.readEvents fills through the
 * setters and callers read through the getters. The only derived value is the native flag, which
 * setKind recomputes on every call from the kind string, so after any setKind call the flag and
 * the kind agree.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardEventImpl implements GCardEventPrivate
{
    ///// INTERFACE ///////////////////////////////////////////////////////////////////

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getCardId()
    {
        return cardId;
    }

    @Override
    public String getCardMemberId()
    {
        return cardMemberId;
    }

    @Override
    public String getUserId()
    {
        return userId;
    }

    @Override
    public String getKind()
    {
        return kind;
    }

    @Override
    public boolean isNativeKind()
    {
        return nativeKind;
    }

    @Override
    public GPrimitive getData()
    {
        return data;
    }

    @Override
    public long getLastModifiedTime()
    {
        return lastModifiedTime;
    }

    @Override
    public long getCreatedTime()
    {
        return createdTime;
    }


    ///// INTERFACE ///////////////////////////////////////////////////////////////////

    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public void setKind(String kind)
    {
        this.kind = kind;
        // Compares against the literal "native": kind "native" gives true, while kind "comment"
        // gives false, so isNativeKind follows the last kind set.
        nativeKind = Helpers.safeEquals(Helpers.staticString("native"), this.kind);
    }

    @Override
    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    @Override
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    @Override
    public void setCardMemberId(String cardMemberId)
    {
        this.cardMemberId = cardMemberId;
    }

    @Override
    public void setData(GPrimitive data)
    {
        this.data = data;
    }

    @Override
    public void setLastModifiedTime(long lastModifiedTime)
    {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }


    ///// CONSTRUCTOR /////////////////////////////////////////////////////////////////

    public CardEventImpl()
    {
        // Until setKind runs, an event counts as native even though its kind is still null.
        nativeKind = true;

        // Zero stands for a time no setter has filled yet; readEvents overwrites both from
        // created_time and last_modified.
        lastModifiedTime = 0;
        createdTime = 0;
    }


    ///// PRIVATE VARIABLES ///////////////////////////////////////////////////////////

    private String id;
    private String type;
    private String cardId;
    private String cardMemberId;
    private String userId;
    private String kind;
    /**
     * Derived from kind by setKind and has no setter of its own in this class.
     */
    private boolean nativeKind;
    /**
     * Kept as the raw data object from the event, without any parsing.
     */
    private GPrimitive data;
    private long lastModifiedTime;
    private long createdTime;
}
