/*
 * Holds one group's id, invite code, state, public flag, watched flag and members, and scans the
 * members in order to find an avatar or an active ticket. encode and decode carry the group to and
 * from storage, but members travel as user ids only. A decoded group's members therefore have
 * neither user nor ticket, so it reports a null avatar and is not active. Every listener and
 * context call is handed to a single CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A group: its id, the invite code of a pending one, its members and whether it is watched.
 * States: 1 a public group being viewed, 2 a group the user belongs to, 3 a pending invitation.
 */
class GroupImpl implements GGroupPrivate
{
    public GroupImpl(boolean isPublic)
    {
        // The public flag is set only here, which is why decode reads it before anything else.
        _public = isPublic;
        _members = new GVector<GroupMemberImpl>();
        // Every event-sink method below delegates to this one sink.
        _sink = new CommonSink(Helpers.staticString("Group"));
    }

    @Override
    public void setId(String groupId)
    {
        _id = groupId;
    }

    public String getId()
    {
        return _id;
    }

    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    public String getCode()
    {
        return _code;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    public int getState()
    {
        return _state;
    }

    public boolean isPublic()
    {
        return _public;
    }

    @Override
    public void addMember(GGroupMemberPrivate member)
    {
        // The cast means any GGroupMemberPrivate other than GroupMemberImpl throws
        // ClassCastException.
        _members.addElement((GroupMemberImpl)member);
    }

    public GArray<GroupMemberImpl> getMembers()
    {
        // Returns the stored vector itself, so callers see members added later.
        return _members;
    }

    /**
     * The avatar of the first member whose user is known (the moderator of an invitation), or
     * null.
     */
    @Override
    public GImage getAvatar()
    {
        // Members without a user, such as those made by decode, are skipped; the first member that
        // has a user decides the result.
        int count = _members.size();
        for (int i = 0; i < count; ++i)
        {
            GUserPrivate user = _members.elementAt(i).getUser();
            if (null != user)
            {
                // That user's avatar is returned even when it is null; later members are not
                // tried.
                return user.getAvatar();
            }
        }
        return null;
    }

    public boolean isWatched()
    {
        return _watched;
    }

    /**
     * Marks the group watched; true the first time.
     */
    public boolean watch()
    {
        // Example: on a fresh group the first call returns true and later calls return false; a
        // group decoded with watched set returns false straight away.
        boolean first = !_watched;
        // Nothing in this class clears the flag again.
        _watched = true;
        return first;
    }

    /**
     * True when a member shares an active ticket.
     */
    public boolean isActive()
    {
        int count = _members.size();
        for (int i = 0; i < count; ++i)
        {
            GTicketPrivate ticket = _members.elementAt(i).getTicket();
            // Members with no ticket are skipped, so a freshly decoded group is never active.
            if ((null != ticket) && ticket.isActive())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the group for storage; members are kept by user id.
     */
    public void encode(GPrimitive target)
    {
        target.put(Helpers.staticString("id"), Helpers.safeStr(_id));
        // The code is written only when it is non-empty.
        if (!Helpers.isEmpty(_code))
        {
            target.put(Helpers.staticString("code"), _code);
        }
        // The state is widened to long here, and decode narrows it back with an int cast.
        target.put(Helpers.staticString("state"), (long)_state);
        target.put(Helpers.staticString("public"), _public);
        target.put(Helpers.staticString("watched"), _watched);

        GPrimitive members = new Primitive(1);
        int count = _members.size();
        for (int i = 0; i < count; ++i)
        {
            String userId = _members.elementAt(i).getUserId();
            // A member with a null or empty user id is dropped, so it does not survive a save and
            // load.
            if (!Helpers.isEmpty(userId))
            {
                // Only the user id is kept; the member's user and ticket are not stored.
                members.put(userId);
            }
        }
        target.put(Helpers.staticString("members"), members);
    }

    /**
     * Reads a group written by encode.
     */
    public static GroupImpl decode(GPrimitive source)
    {
        // The public flag has to be known before the object can be built.
        GroupImpl group = new GroupImpl(source.getBool(Helpers.staticString("public")));
        group._id = source.getString(Helpers.staticString("id"));
        group._code = source.getString(Helpers.staticString("code"));
        group._state = (int)source.getLong(Helpers.staticString("state"));
        group._watched = source.getBool(Helpers.staticString("watched"));

        GPrimitive members = source.get(Helpers.staticString("members"));
        // A missing members entry yields a group with no members.
        int count = (null != members) ? members.size() : 0;
        for (int i = 0; i < count; ++i)
        {
            // Restored members hold only their user id, with a null user and ticket.
            GroupMemberImpl member = new GroupMemberImpl(null, null);
            member.setUserId(members.get(i).getString());
            group._members.addElement(member);
        }
        return group;
    }

    // Event sink

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Sends this group, passed through Helpers.wrapThis, as the sender ahead of the caller's
        // arguments.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private boolean _public;
    private String _id;
    private String _code;
    /**
     * The values follow the class comment: 1 a public group being viewed, 2 one the user belongs
     * to, 3 a pending invitation.
     */
    private int _state;
    private boolean _watched;
    /**
     * Holds GroupMemberImpl so that getUserId can be read without casting.
     */
    private GVector<GroupMemberImpl> _members;
    private CommonSink _sink;
}
