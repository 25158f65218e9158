/*
 * Keeps one user's profile and the tickets linked to that user, and writes both into and reads
 * them out of a stored primitive. Tickets are changed through addTicket and removeTicket. Once
 * setBriroto has given a non-null SDK, these also keep the user manager's invite index and user
 * order in step; before that, tickets are only held in the list. merge folds another copy of the
 * same user into this one, guided by the two synced flags that protect local nickname and avatar
 * edits. Events go out through a per-user sink and, for type 3, are repeated to the SDK.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A user known to the SDK: id, nickname, avatar, last location and the tickets seen from it.
 * While the user is in the user manager (setBriroto), its tickets are indexed there by invite
 * code and its events (listener 3) also reach the SDK as PLATFORM_USER_CHANGED.
 */
class UserImpl implements GUserPrivate
{
    public UserImpl()
    {
        // Each user gets its own sink, avatar image and ticket list, so listeners and contexts
        // added to one user never reach another.
        _sink = new CommonSink(Helpers.staticString("User"));
        _avatar = new AppIconImage();
        _tickets = new GVector<GTicket>();
        // A user's nickname and avatar are the server's until changed here
        _nicknameSynced = true;
        _avatarSynced = true;
    }

    //------------------------------------------------------------------------
    // GUser implementation
    //------------------------------------------------------------------------
    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getNickname()
    {
        return _nickname;
    }

    @Override
    public GImage getAvatar()
    {
        return _avatar;
    }

    @Override
    public boolean isSelf()
    {
        return _self;
    }

    @Override
    public GLocation getLocation()
    {
        return _location;
    }

    @Override
    public GTicket getActive()
    {
        // Scans every held ticket on each call and returns null when none is active.
        return findNewestActive(false);
    }

    @Override
    public GArray<GTicket> getTickets()
    {
        // Hands out the held vector itself, not a copy, so changes made through it skip the invite
        // index, the ticket's user link and the events that addTicket and removeTicket perform.
        return _tickets;
    }

    @Override
    public void stopWatching()
    {
        // Only a watched (standalone) user other than self can be let go
        if ((null != _briroto) && !_self && (_references > 0))
        {
            // Nothing happens for self, before setBriroto, or when every addReference has been
            // matched by removeReference.
            _briroto.getUserManagerPrivate().removeStandaloneUser(this);
        }
    }

    //------------------------------------------------------------------------
    // GUserPrivate implementation
    //------------------------------------------------------------------------
    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        // Passing null detaches the user: later ticket changes no longer touch the invite index,
        // call orderChanged or forward events to an SDK.
        _briroto = briroto;
    }

    @Override
    public void setId(String id)
    {
        _id = id;
    }

    @Override
    public void setSelf(boolean self)
    {
        _self = self;
    }

    @Override
    public void setLocation(GLocation location)
    {
        _location = location;
    }

    @Override
    public void setNicknameCore(String nickname)
    {
        // Sets the nickname without touching the synced flag and without sending an event.
        _nickname = nickname;
    }

    @Override
    public boolean isNicknameSynced()
    {
        return _nicknameSynced;
    }

    @Override
    public void setNicknameSynced(boolean synced)
    {
        // merge reads this flag before taking a nickname from another copy; while it is false, the
        // local nickname wins.
        _nicknameSynced = synced;
    }

    @Override
    public boolean isAvatarSynced()
    {
        return _avatarSynced;
    }

    /**
     * False while an avatar set on this device waits to be sent to the server.
     */
    public void setAvatarSynced(boolean synced)
    {
        _avatarSynced = synced;
    }

    @Override
    public void addTicket(GTicketPrivate ticket)
    {
        // A ticket already held is ignored, so adding it twice sends no second event and does not
        // index it again.
        if (_tickets.contains(ticket))
        {
            return;
        }
        _tickets.addElement(ticket);
        // The back link is set even while detached, so tickets rebuilt by decode before setBriroto
        // still point to this user.
        ticket.setUser(this);

        if (null != _briroto)
        {
            // Self tickets stay out of the invite index, as in the user manager
            if (!_self)
            {
                _briroto.getUserManagerPrivate().addTicketToInviteIndex(this, ticket);
            }
            // Code 4 carries the added ticket; because the type is 3, eventsOccurred also forwards
            // a user change to the SDK.
            eventsOccurred(_briroto, 3, 4, ticket);
            orderChanged();
        }
    }

    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        // removeElement's result doubles as the membership test, so removing a ticket that is not
        // held does nothing.
        if (!_tickets.removeElement(ticket))
        {
            return;
        }

        if (null != _briroto)
        {
            if (!_self)
            {
                _briroto.getUserManagerPrivate().removeTicketFromInviteIndex(ticket);
            }
            // Code 8 is the removal counterpart of code 4 in addTicket.
            eventsOccurred(_briroto, 3, 8, ticket);
            orderChanged();
        }
    }

    @Override
    public GTicket findTicketByInviteCode(String code)
    {
        // An empty code returns null at once, so it never matches a ticket that has no code.
        if (Helpers.isEmpty(code))
        {
            return null;
        }
        for (int i = 0, s = _tickets.size(); i < s; ++i)
        {
            GTicket ticket = _tickets.elementAt(i);
            // When several tickets share a code, the first one in insertion order is returned.
            if (Helpers.safeEquals(code, ticket.getCode()))
            {
                return ticket;
            }
        }
        return null;
    }

    @Override
    public GTicket getActiveStandalone()
    {
        return findNewestActive(true);
    }

    @Override
    public void addReference()
    {
        // Counts outstanding watchers; stopWatching acts only while this count is above zero.
        ++_references;
    }

    @Override
    public void removeReference()
    {
        // Clamped at zero, so unbalanced calls cannot make the count negative.
        if (_references > 0)
        {
            --_references;
        }
    }

    @Override
    public void orderChanged()
    {
        if (null != _briroto)
        {
            _briroto.getUserManagerPrivate().orderChanged();
        }
    }

    /**
     * Takes the profile of the given copy of this user (its tickets stay where they are): the id
     * if this one has none, the location, and the nickname and avatar unless a change made here
     * is still waiting to reach the server.
     */
    @Override
    public void merge(GUserPrivate user, GBrirotoPrivate briroto)
    {
        if (Helpers.isEmpty(_id))
        {
            // The id is only filled in, never overwritten, so a user that already has an id keeps
            // it even if the copy carries a different one.
            _id = user.getId();
        }

        if (null != user.getLocation())
        {
            // A copy with no location leaves the known location in place.
            _location = user.getLocation();
        }

        boolean nicknameChanged = false;
        // While _nicknameSynced is false, the copy's nickname is ignored and the flag stays false
        // until something calls setNicknameSynced.
        if (_nicknameSynced)
        {
            String nickname = user.getNickname();
            if ((null != nickname) && !Helpers.safeEquals(nickname, _nickname))
            {
                _nickname = nickname;
                nicknameChanged = true;
            }
            // The flag is taken from the copy even when its nickname was null or equal; for
            // example, a copy holding a pending nickname makes this user pending too.
            _nicknameSynced = user.isNicknameSynced();
        }

        boolean avatarChanged = false;
        if (_avatarSynced)
        {
            String url = user.getAvatar().getUrl();
            if ((null != url) && !Helpers.safeEquals(url, _avatar.getUrl()))
            {
                // A new URL resets the image state and clears its hash and drawable, so nothing
                // derived from the old URL stays attached.
                _avatar.setState(0);
                _avatar.setUrl(url);
                _avatar.setHashCode(null);
                _avatar.setDrawable(null);
                avatarChanged = true;
            }
            _avatarSynced = user.isAvatarSynced();
        }

        // With a null briroto the merge sends no events. Events go to the SDK passed in here, not
        // to the one set by setBriroto, and the avatar change is sent from the image's own sink
        // with type 7.
        if (null != briroto)
        {
            if (nicknameChanged)
            {
                eventsOccurred(briroto, 3, 1, this);
            }
            if (avatarChanged)
            {
                _avatar.eventsOccurred(briroto, 7, 1, _avatar);
            }
        }
    }

    @Override
    public void decode(GPrimitive source)
    {
        // Every field is overwritten from the source, so a key missing from the source replaces
        // the current value with whatever getString or getBool return for it.
        _id = source.getString(KEY_ID);
        _nickname = source.getString(KEY_NAME);
        _avatar.setUrl(source.getString(KEY_AVATAR));
        _nicknameSynced = source.getBool(KEY_NAME_SYNCED);
        _avatarSynced = source.getBool(KEY_AVATAR_SYNCED);

        GPrimitive tickets = source.get(KEY_TICKETS);
        if (null != tickets)
        {
            for (int i = 0, s = tickets.size(); i < s; ++i)
            {
                // Each stored ticket goes through addTicket, so with an SDK set it is indexed and
                // announced just like a newly added one.
                addTicket(decodeTicket(tickets.get(i)));
            }
        }
    }

    /**
     * @param flags 1 to store the tickets too
     */
    @Override
    public void encode(Primitive target, int flags)
    {
        if (!Helpers.isEmpty(_id))
        {
            target.put(KEY_ID, _id);
        }
        if (!Helpers.isEmpty(_nickname))
        {
            target.put(KEY_NAME, _nickname);
        }
        String avatarUrl = _avatar.getUrl();
        if (!Helpers.isEmpty(avatarUrl))
        {
            target.put(KEY_AVATAR, avatarUrl);
        }
        // Both synced flags are always written, so a local change still waiting for the server
        // stays pending after a restart.
        target.put(KEY_NAME_SYNCED, _nicknameSynced);
        target.put(KEY_AVATAR_SYNCED, _avatarSynced);

        // Flags decide the scope: for example, 0 stores only id, name, avatar and the two flags,
        // while 1 also adds the tickets array.
        if (0 != (flags & 1))
        {
            Primitive tickets = new Primitive(1);
            for (int i = 0, s = _tickets.size(); i < s; ++i)
            {
                Primitive entry = new Primitive(2);
                // The cast holds because addTicket, the only method here that adds to the list,
                // takes a GTicketPrivate.
                encodeTicket((GTicketPrivate)_tickets.elementAt(i), entry);
                tickets.put(entry);
            }
            target.put(KEY_TICKETS, tickets);
        }
    }

    //------------------------------------------------------------------------
    // GEventSink implementation
    //------------------------------------------------------------------------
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
        // Listeners of this user hear every event first; only type 3 is repeated afterwards.
        _sink.eventsOccurred(briroto, type, code, extra);

        // A change of a user in the manager is also a change of the user list
        if ((3 == type) && (null != _briroto))
        {
            // The repeat goes to the SDK held from setBriroto, whatever briroto the caller passed
            // in, and carries this user as extra.
            _briroto.eventsOccurred(_briroto, 1, 32768, this);
        }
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

    //------------------------------------------------------------------------
    // Internals
    //------------------------------------------------------------------------
    /**
     * The active ticket that started last, among all tickets or only the standalone ones.
     */
    private GTicket findNewestActive(boolean standaloneOnly)
    {
        GTicket newest = null;
        for (int i = 0, s = _tickets.size(); i < s; ++i)
        {
            GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt(i);
            // Inactive tickets are skipped, and when only standalone tickets are wanted, so are
            // the others.
            if (!ticket.isActive() || (standaloneOnly && !ticket.isStandalone()))
            {
                continue;
            }
            // The comparison is strict, so on equal start times the earlier ticket in the list
            // stays; for example, start times 5, 9, 9 give the first ticket with 9.
            if ((null == newest) || (ticket.getStartTime() > newest.getStartTime()))
            {
                newest = ticket;
            }
        }
        return newest;
    }

    /**
     * Stores what a watched ticket needs to be shown again after a restart.
     */
    private static void encodeTicket(GTicketPrivate ticket, Primitive target)
    {
        putIfAny(target, KEY_ID, ticket.getId());
        putIfAny(target, KEY_CODE, ticket.getCode());
        putIfAny(target, KEY_NAME, ticket.getName());
        putIfAny(target, KEY_REFERENCE, ticket.getReference());
        putIfAny(target, KEY_MESSAGE, ticket.getMessage());
        putIfAny(target, KEY_SOURCE, ticket.getSource());
        // State, times, duration and the standalone flag are always written, even when zero or
        // false, while empty strings are left out.
        target.put(KEY_STATE, (long)ticket.getState());
        target.put(KEY_START, ticket.getStartTime());
        target.put(KEY_EXPIRE, ticket.getExpireTime());
        target.put(KEY_DURATION, (long)ticket.getDuration());
        target.put(KEY_STANDALONE, ticket.isStandalone());

        GPlace destination = ticket.getDestination();
        // A destination without a location is not stored, so the rebuilt ticket has no destination
        // at all.
        if ((null != destination) && destination.hasLocation())
        {
            Primitive place = new Primitive(2);
            place.put(KEY_LAT, destination.getLatitude());
            place.put(KEY_LNG, destination.getLongitude());
            putIfAny(place, KEY_NAME, destination.getName());
            target.put(KEY_DESTINATION, place);
        }
    }

    private static GTicketPrivate decodeTicket(GPrimitive source)
    {
        // A new ticket is built for each entry, and the stored values are copied into it through
        // setters.
        GTicketPrivate ticket = LibFactory.createTicket(false);
        ticket.setId(source.getString(KEY_ID));
        ticket.setCode(source.getString(KEY_CODE));
        ticket.setName(source.getString(KEY_NAME));
        ticket.setReference(source.getString(KEY_REFERENCE));
        ticket.setMessage(source.getString(KEY_MESSAGE));
        ticket.setSource(source.getString(KEY_SOURCE));
        ticket.setDuration((int)source.getLong(KEY_DURATION));
        ticket.setStartTime(source.getLong(KEY_START));
        ticket.setExpireTime(source.getLong(KEY_EXPIRE), true);
        ticket.setStandalone(source.getBool(KEY_STANDALONE));

        GPrimitive place = source.get(KEY_DESTINATION);
        if (null != place)
        {
            ticket.setDestination(BrirotoFactory.createPlace(place.getDouble(KEY_LAT), place.getDouble(KEY_LNG), place.getString(KEY_NAME)));
        }

        // The state goes last, so the setters above leave it as stored
        ticket.setState((int)source.getLong(KEY_STATE));
        return ticket;
    }

    private static void putIfAny(Primitive target, String key, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            target.put(key, value);
        }
    }

    private GBrirotoPrivate _briroto;
    private String _id;
    private String _nickname;
    private boolean _self;
    private GLocation _location;
    private AppIconImage _avatar;
    /**
     * addTicket keeps duplicates out of this list; getTickets exposes it as it is.
     */
    private GVector<GTicket> _tickets;
    /**
     * Number of addReference calls not yet matched by removeReference; it never goes below zero.
     */
    private int _references;
    /**
     * False marks a local nickname change that merge must not overwrite.
     */
    private boolean _nicknameSynced;
    /**
     * False marks a local avatar change that merge must not overwrite.
     */
    private boolean _avatarSynced;
    private CommonSink _sink;

    // Keys used for storage
    private static final String KEY_ID = Helpers.staticString("id");
    /**
     * KEY_NAME is used in three primitives: the user's nickname, a ticket's name and a
     * destination's name.
     */
    private static final String KEY_NAME = Helpers.staticString("name");
    private static final String KEY_AVATAR = Helpers.staticString("avatar");
    private static final String KEY_NAME_SYNCED = Helpers.staticString("name_synced");
    private static final String KEY_AVATAR_SYNCED = Helpers.staticString("avatar_synced");
    private static final String KEY_TICKETS = Helpers.staticString("tickets");
    private static final String KEY_CODE = Helpers.staticString("code");
    private static final String KEY_REFERENCE = Helpers.staticString("reference");
    private static final String KEY_MESSAGE = Helpers.staticString("message");
    private static final String KEY_SOURCE = Helpers.staticString("source");
    private static final String KEY_STATE = Helpers.staticString("state");
    private static final String KEY_START = Helpers.staticString("start_time");
    private static final String KEY_EXPIRE = Helpers.staticString("expire_time");
    private static final String KEY_DURATION = Helpers.staticString("duration");
    private static final String KEY_STANDALONE = Helpers.staticString("standalone");
    private static final String KEY_DESTINATION = Helpers.staticString("destination");
    private static final String KEY_LAT = Helpers.staticString("lat");
    private static final String KEY_LNG = Helpers.staticString("lng");
}
