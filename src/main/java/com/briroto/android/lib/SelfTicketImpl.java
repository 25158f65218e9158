/*
 * Keeps one ticket's fields, invites, track and per-partner data rows in memory, and keeps them in
 * step three ways. Local edits (modify, setVisibility, updateEta, updateTravelMode, appendData)
 * change the fields, then post a properties payload through postUpdate, then notify. Server data
 * arrives through merge, which copies only what differs and collects a bit mask of change events.
 * Time moves the state through updateState. Every notification goes through changed, which fires
 * listener events through a CommonSink and passes the same mask to the owning history when there
 * is one. The SDK reference comes from attach, merge or the first event; while it is null, most
 * posts and all notifications are skipped.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GC;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A ticket: one the user shares (sent through the history manager), a sibling ticket of the same
 * account, one viewed from another user, a location request, or the self user's live ticket.
 * <p>
 * States (one bit): 1 new, 2 sending, 4 requested, 16 active, 64 expired, 128 deleting, 256
 * deleted, 512 failed, 1024 cancelled. Changes made to an own ticket the server knows are sent
 * to it (tickets/{id}/update) and reported to the ticket's listeners (listener 4).
 */
class SelfTicketImpl implements GTicketPrivate
{
    /**
     * @param self true for the self user's live ticket, which is always active
     */
    public SelfTicketImpl(boolean self)
    {
        // The live ticket starts as mine and active (16); any other ticket starts new (1) and not
        // mine, until setMine or merge says otherwise.
        _self = self;
        _mine = self;
        _state = self ? 16 : 1;
        _standalone = true;
        // Tickets start visible, so composeProperties adds no visibility row until the ticket is
        // hidden.
        _visibility = GC.TICKET_VISIBILITY_LOCATION_VISIBLE();
        _track = new TrackImpl();
        _invites = new GVector<GInvite>();
        // Maps partner id to property name to row; partner 0 holds the platform's own properties,
        // such as message, destination, visibility and travel mode.
        _properties = new GHashtable<Long, GHashtable<String, GDataRow>>();
        _sink = new CommonSink(Helpers.staticString("Ticket"));
    }

    //------------------------------------------------------------------------
    // Identity and state
    //------------------------------------------------------------------------

    @Override
    public String getId()
    {
        return _id;
    }

    /**
     * The invites of the ticket carry its id too.
     */
    @Override
    public void setId(String id)
    {
        // Every invite already added gets the new id; an invite added later gets it in
        // addInviteCore, but only when it has no ticket id.
        _id = id;
        for (int i = 0, n = _invites.size(); i < n; ++i)
        {
            ((GInvitePrivate)_invites.elementAt(i)).setTicketId(id);
        }
    }

    @Override
    public String getCode()
    {
        return _code;
    }

    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    @Override
    public void setReference(String reference)
    {
        _reference = reference;
    }

    @Override
    public String getSource()
    {
        return _source;
    }

    @Override
    public void setSource(String source)
    {
        _source = source;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    /**
     * A ticket read from the server becomes active or expired by its expire time, and an active
     * one expires once the time has passed (telling its listeners). Other states stay.
     */
    @Override
    public void updateState(long time)
    {
        // The live ticket's state never changes here.
        if (_self)
        {
            return;
        }

        int old = _state;
        // Only a new ticket with a server id and an expire time leaves state 1; for example,
        // expire time 5000 at time 4000 gives 16, and at time 5000 gives 64.
        if ((1 == _state) && !Helpers.isEmpty(_id) && (0 != _expireTime))
        {
            _state = (_expireTime > time) ? 16 : 64;
        }
        else if ((16 == _state) && (0 != _expireTime) && (_expireTime <= time))
        {
            // An active ticket expires at or after its expire time; an expire time of 0 never
            // expires it.
            _state = 64;
        }

        // Only the step from active to expired fires TICKET_EXPIRED; a new ticket read straight
        // into state 64 expires without an event.
        if ((old != _state) && (64 == _state) && (16 == old))
        {
            changed(BrirotoEvents.TICKET_EXPIRED);
        }
    }

    /**
     * Sending and active tickets are active; the self ticket always is.
     */
    @Override
    public boolean isActive()
    {
        // Sending (2) counts as active so a ticket being sent shows as live; requested (4) and
        // every other state do not.
        return _self || (2 == _state) || (16 == _state);
    }

    @Override
    public boolean isCompleted()
    {
        return _completed;
    }

    @Override
    public void setCompleted()
    {
        // Completion fires its event only once; merge can also set the flag, and then later calls
        // here do nothing.
        if (!_completed)
        {
            _completed = true;
            changed(BrirotoEvents.TICKET_COMPLETED);
        }
    }

    @Override
    public boolean isMine()
    {
        return _mine;
    }

    @Override
    public void setMine(boolean mine)
    {
        _mine = mine;
    }

    /**
     * A ticket of my history that another device of my account shares.
     */
    @Override
    public boolean isSibling()
    {
        // A ticket that no history holds is never a sibling, even when it is not mine.
        return (null != _parent) && !_mine;
    }

    @Override
    public boolean isStandalone()
    {
        return _standalone;
    }

    @Override
    public void setStandalone(boolean standalone)
    {
        _standalone = standalone;
    }

    /**
     * The app is in the foreground (for the tickets of other users it shows).
     */
    @Override
    public void setActive(boolean active)
    {
        _appActive = active;
    }

    /**
     * A ticket of another user that is live while the app shows it.
     */
    @Override
    public boolean isWatching()
    {
        // Also needs the foreground flag that setActive stores, so it turns false as soon as the
        // app reports it is in the background.
        return !_mine && _appActive && isActive();
    }

    @Override
    public boolean isSomeoneWatching()
    {
        return _someoneWatching;
    }

    /**
     * Someone is watching while the ticket is active and one of its invites is being viewed;
     * true when that changed.
     */
    @Override
    public boolean updateWatchingState()
    {
        // Only an active ticket can be watched; the first invite with a positive viewing count is
        // enough.
        boolean watching = false;
        if (isActive())
        {
            for (int i = 0, n = _invites.size(); i < n; ++i)
            {
                if (_invites.elementAt(i).getViewing() > 0)
                {
                    watching = true;
                    break;
                }
            }
        }
        // For example, if the flag was false and one invite now has 2 viewing, this returns true
        // and stores true; the next call with the same views returns false.
        boolean changed = (watching != _someoneWatching);
        _someoneWatching = watching;
        return changed;
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    @Override
    public GHistoryManagerPrivate getParent()
    {
        return _parent;
    }

    @Override
    public GUser getUser()
    {
        // With no user set on one of my tickets, the self user is looked up on each call and is
        // not stored.
        if ((null == _user) && _mine && (null != _briroto))
        {
            // My own tickets are the self user's
            return _briroto.getUserManager().getSelf();
        }
        return _user;
    }

    @Override
    public void setUser(GUser user)
    {
        _user = user;
    }

    @Override
    public GAppProfile getOwner()
    {
        return _owner;
    }

    @Override
    public void setOwner(GAppProfile owner)
    {
        _owner = owner;
    }

    /**
     * Takes over a ticket of another device of my account.
     */
    @Override
    public void own()
    {
        // Only a ticket that is not mine and has a server id is asked for; _mine stays as it is
        // here, and merge changes it, with TICKET_TRANSFERRED, once a ticket it is given says
        // otherwise.
        if (!_mine && !Helpers.isEmpty(_id) && (null != _briroto))
        {
            _briroto.getServerPost().invokeEndpoint(new TakeOwnershipRequest(_briroto, this), true);
        }
    }

    //------------------------------------------------------------------------
    // Visibility
    //------------------------------------------------------------------------

    @Override
    public String getVisibility()
    {
        return _visibility;
    }

    @Override
    public boolean isVisible()
    {
        // Any value other than the hidden one counts as visible, including an empty or unknown
        // one.
        return !GC.TICKET_VISIBILITY_LOCATION_HIDDEN().equals(_visibility);
    }

    /**
     * Shows or hides my location to the ticket's viewers. No options are defined, so they are
     * not used.
     */
    @Override
    public void setVisibility(String visibility, GPrimitive options)
    {
        // An empty or unchanged value does nothing: no row, no post and no event.
        if (Helpers.isEmpty(visibility) || visibility.equals(_visibility))
        {
            return;
        }
        _visibility = visibility;
        GPrimitive value = new Primitive(visibility);
        // Also stored as a partner 0 row, so getProperty and composeProperties see it;
        // postProperty sends it only when postUpdate's conditions hold.
        setPropertyData(new DataValue(now(), 0, KEY_VISIBILITY, value));
        postProperty(KEY_VISIBILITY, value);
        changed(BrirotoEvents.TICKET_VISIBILITY_CHANGED);
    }

    /**
     * The "visibility" property was read: the ticket takes it.
     */
    @Override
    public void visibilityChanged()
    {
        // Reads the partner 0 "visibility" row, so the caller must store that row with
        // setPropertyData first.
        GPrimitive value = getProperty(0, KEY_VISIBILITY);
        String visibility = (null != value) ? value.getString() : null;
        if (!Helpers.isEmpty(visibility) && !visibility.equals(_visibility))
        {
            _visibility = visibility;
            changed(BrirotoEvents.TICKET_VISIBILITY_CHANGED);
        }
    }

    //------------------------------------------------------------------------
    // Times
    //------------------------------------------------------------------------

    /**
     * The length of the ticket in ms: from its start to its expiry once the server set them,
     * else the duration asked for.
     */
    @Override
    public int getDuration()
    {
        if ((0 != _startTime) && (0 != _expireTime))
        {
            // Kept within 0 to Integer.MAX_VALUE: start 1000 and expire 3601000 give 3600000, and
            // an expiry before the start gives 0.
            return (int)Math.min(Integer.MAX_VALUE, Math.max(0, _expireTime - _startTime));
        }
        return _duration;
    }

    @Override
    public int getDurationRaw()
    {
        return _duration;
    }

    @Override
    public void setDuration(int duration)
    {
        _duration = duration;
    }

    @Override
    public long getStartTime()
    {
        return _startTime;
    }

    @Override
    public void setStartTime(long startTime)
    {
        _startTime = startTime;
    }

    @Override
    public long getExpireTime()
    {
        return _expireTime;
    }

    /**
     * @param update re-evaluate the state against the SDK's clock (the history then expires it on
     *               time)
     */
    @Override
    public void setExpireTime(long expireTime, boolean update)
    {
        _expireTime = expireTime;
        // With update false the time is only stored; with update true the state is checked at
        // once, because the new expiry may already lie in the past.
        if (update && (null != _briroto))
        {
            updateState(_briroto.getTime());
            if (null != _parent)
            {
                _parent.expiryChanged();
            }
        }
    }

    @Override
    public void setNext(long next)
    {
        _next = next;
    }

    /**
     * Lengthens the ticket by the given ms.
     */
    @Override
    public void extend(long duration)
    {
        if (duration > 0)
        {
            // For example, a 3600000 ms ticket extended by 600000 asks modify for 4200000, capped
            // at Integer.MAX_VALUE; modify then moves the expire time from the start.
            modify((int)Math.min(Integer.MAX_VALUE, getDuration() + duration), null, null);
        }
    }

    /**
     * Asks the server to end one of my active tickets; its answer (the end time, or that the
     * ticket has ended already) expires it here. A ticket still being sent is removed once the
     * server has made it.
     */
    @Override
    public void expire()
    {
        // Only my own tickets other than the live one are ended, and only once an SDK is known.
        if (!_mine || _self || (null == _briroto))
        {
            return;
        }
        if (2 == _state)
        {
            // A ticket still being sent has no server ticket to end yet, so only the flag is set,
            // and the sending side can read it through isCancelled.
            _cancelled = true;
            return;
        }
        // Tickets with no server id, or in any state but active, are left as they are.
        if ((16 == _state) && !Helpers.isEmpty(_id))
        {
            _briroto.getServerPost().invokeEndpoint(new ExpireTicketRequest(_briroto, this), true);
        }
    }

    /**
     * When the ticket joined the history as a ticket the server knows (the device's clock; 0 for
     * one restored from storage).
     */
    long getJoinedTime()
    {
        return _joinedTime;
    }

    void setJoinedTime(long time)
    {
        _joinedTime = time;
    }

    /**
     * True when expire was asked for while the ticket was being sent.
     */
    boolean isCancelled()
    {
        return _cancelled;
    }

    /**
     * Changes the duration (from the start), the message or the destination; -1 and null leave a
     * value as it is. On one of my tickets the server knows, the change is sent to it.
     */
    @Override
    public void modify(int duration, String message, GPlace destination)
    {
        int changes = 0;
        Primitive payload = new Primitive(2);
        Primitive rows = new Primitive(1);

        // The check is against getDuration, so passing the current length does nothing; for
        // example, start 1000 and duration 60000 give an expire time of 61000.
        if ((duration >= 0) && (duration != getDuration()))
        {
            _duration = duration;
            if (0 != _startTime)
            {
                _expireTime = _startTime + duration;
            }
            // The duration goes at the top level of the payload; the message and the destination
            // go as property rows.
            payload.put(KEY_DURATION, (long)duration);
            changes |= BrirotoEvents.TICKET_DURATION_CHANGED;
        }
        if ((null != message) && !message.equals(_message))
        {
            _message = message;
            rows.put(row(0, KEY_MESSAGE, new Primitive(message)));
            changes |= BrirotoEvents.TICKET_MESSAGE_CHANGED;
        }
        // Destinations are not compared, so any non-null destination counts as a change and is
        // sent again.
        if (null != destination)
        {
            _destination = destination;
            rows.put(row(0, KEY_DESTINATION, encodePlace(destination)));
            changes |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
        }
        // With nothing changed, there is no post and no event.
        if (0 == changes)
        {
            return;
        }

        if (rows.size() > 0)
        {
            payload.put(KEY_PROPERTIES, rows);
        }
        // The post comes first, then the event, then the state check; postUpdate sends only for my
        // active server tickets, so the local change and the event happen even when nothing is
        // sent.
        postUpdate(payload);
        changed(changes);

        // A duration that ends before now expires the ticket
        if (null != _briroto)
        {
            // A shortened duration can fire TICKET_EXPIRED as a second event: start 1000, duration
            // 50000 and time 100000 give expire 51000, which is past, so the state becomes 64.
            updateState(_briroto.getTime());
        }
    }

    //------------------------------------------------------------------------
    // Message, destination, track, ETA, route, travel mode
    //------------------------------------------------------------------------

    @Override
    public String getMessage()
    {
        return _message;
    }

    @Override
    public void setMessage(String message)
    {
        _message = message;
    }

    @Override
    public GPlace getDestination()
    {
        return _destination;
    }

    @Override
    public void setDestination(GPlace destination)
    {
        _destination = destination;
    }

    @Override
    public GTrack getTrack()
    {
        return _track;
    }

    /**
     * The travel time to the destination, in ms.
     */
    @Override
    public long getEta()
    {
        return _eta;
    }

    /**
     * The time the ETA was worked out.
     */
    long getEtaTs()
    {
        return _etaTs;
    }

    @Override
    public void updateEta(long eta)
    {
        // The app's ETA counts as known and is stamped with the SDK's time; -1 leaves the route as
        // it is.
        updateEta(1, now(), eta, -1, null);
    }

    /**
     * @param state 1 for a known ETA, 0 for none
     * @param view  -1 to leave the route as it is, else the track is the new route
     */
    @Override
    public void updateEta(int state, long etaTs, long eta, int view, GTrack track)
    {
        if (0 == state)
        {
            // With no ETA both the timestamp and the value become 0, so a ticket that had an ETA
            // reports a change.
            etaTs = 0;
            eta = 0;
        }

        int changes = 0;
        if ((etaTs != _etaTs) || (eta != _eta))
        {
            _etaTs = etaTs;
            _eta = eta;
            changes |= BrirotoEvents.TICKET_ETA_CHANGED;
            // Posted as {"eta_ts", "eta"}; postUpdate sends it only for my active server tickets,
            // but the event below fires either way.
            postProperty(KEY_ETA, encodeEta(etaTs, eta));
        }
        // Routes are compared by reference, so a new track object always counts as a change.
        if ((-1 != view) && (track != _route))
        {
            _route = track;
            changes |= BrirotoEvents.TICKET_ROUTE_CHANGED;
        }
        if (0 != changes)
        {
            // When the ETA and the route change together, one event carries both bits.
            changed(changes);
        }
    }

    @Override
    public void setEta(long etaTs, long eta)
    {
        // Unlike updateEta, this fires the event without posting anything to the server.
        if ((etaTs != _etaTs) || (eta != _eta))
        {
            _etaTs = etaTs;
            _eta = eta;
            changed(BrirotoEvents.TICKET_ETA_CHANGED);
        }
    }

    @Override
    public void setEtaTs(long etaTs)
    {
        // The timestamp alone is stored, with no event.
        _etaTs = etaTs;
    }

    @Override
    public GTrack getRoute()
    {
        return _route;
    }

    @Override
    public void setRoute(GTrack route)
    {
        _route = route;
    }

    @Override
    public void updateRoute(GTrack route)
    {
        // Compared by reference, like updateEta, so a new object with the same points still fires
        // an event.
        if (route != _route)
        {
            _route = route;
            changed(BrirotoEvents.TICKET_ROUTE_CHANGED);
        }
    }

    @Override
    public GCommon getTravelMode()
    {
        return _travelMode;
    }

    @Override
    public void setTravelMode(GCommon travelMode)
    {
        _travelMode = travelMode;
    }

    /**
     * Sets the travel mode (null: none) and sends it as the "travel_mode" property.
     */
    @Override
    public void updateTravelMode(GCommon travelMode)
    {
        // Travel modes compare by type only, so a new mode of the same type with other settings is
        // ignored; any other values compare by identity, so null equals null.
        if (sameTravelMode(travelMode, _travelMode))
        {
            return;
        }
        _travelMode = travelMode;

        // Anything that is not a TravelMode, null included, is sent as the null value.
        GPrimitive value = new Primitive(64);
        if (travelMode instanceof TravelMode)
        {
            TravelMode mode = (TravelMode)travelMode;
            value = new Primitive(2);
            value.put(Helpers.staticString("type"), TravelMode.typeToString(mode.getType()));
            if (null != mode.getSettings())
            {
                value.put(Helpers.staticString("settings"), mode.getSettings());
            }
        }
        // Locally the null value removes the travel_mode row, because setPropertyData drops rows
        // with no value, while the server still gets an explicit null.
        setPropertyData(new DataValue(now(), 0, KEY_TRAVEL_MODE, (64 == value.type()) ? null : value));
        postProperty(KEY_TRAVEL_MODE, value);
        changed(BrirotoEvents.TICKET_TRAVEL_MODE_CHANGED);
    }

    //------------------------------------------------------------------------
    // Request
    //------------------------------------------------------------------------

    @Override
    public GTicket getRequestTicket()
    {
        return _requestTicket;
    }

    @Override
    public void setRequestTicket(GTicket ticket)
    {
        _requestTicket = ticket;
    }

    @Override
    public boolean getRequestNoReply()
    {
        return _requestNoReply;
    }

    @Override
    public void setRequestNoReply(boolean noReply)
    {
        _requestNoReply = noReply;
    }

    @Override
    public String getRequestScenario()
    {
        return _requestScenario;
    }

    @Override
    public void setRequestScenario(String scenario)
    {
        _requestScenario = scenario;
    }

    //------------------------------------------------------------------------
    // Invites
    //------------------------------------------------------------------------

    @Override
    public GArray<GInvite> getInvites()
    {
        return _invites;
    }

    /**
     * Adds an invite. On one of my active tickets the server knows, the invite is created on the
     * server at once; before that, sending the ticket creates it.
     */
    @Override
    public void addInvite(GInvite invite)
    {
        if (null == invite)
        {
            return;
        }
        GInvitePrivate invitePrivate = (GInvitePrivate)invite;
        addInviteCore(invitePrivate);

        // The server creates the invite at once only for my active ticket with an id while the SDK
        // is started; otherwise the invite is only held here.
        if (_mine && (16 == _state) && !Helpers.isEmpty(_id) && (null != _briroto) && _briroto.isStarted())
        {
            // The brand is applied and the recipient recorded before the create request is posted.
            invitePrivate.applyBrand(_briroto.getBrand());
            _briroto.getRecipientsManager().addRecipient(invitePrivate);
            _briroto.getServerPost().invokeEndpoint(new CreateInviteRequest(this, invitePrivate, _briroto), true);
        }
    }

    @Override
    public void addInviteCore(GInvitePrivate invite)
    {
        _invites.addElement(invite);
        // Only Invite objects get the back reference to this ticket.
        if (invite instanceof Invite)
        {
            ((Invite)invite).setTicket(this);
        }
        // An invite keeps a ticket id it already has.
        if (Helpers.isEmpty(invite.getTicketId()) && !Helpers.isEmpty(_id))
        {
            invite.setTicketId(_id);
        }
    }

    @Override
    public void removeAllInvites()
    {
        // Back references are cleared before the list is emptied, so removed invites no longer
        // point at this ticket.
        for (int i = 0, n = _invites.size(); i < n; ++i)
        {
            GInvite invite = _invites.elementAt(i);
            if (invite instanceof Invite)
            {
                ((Invite)invite).setTicket(null);
            }
        }
        _invites.removeAllElements();
    }

    @Override
    public GInvite findInviteByCode(String code)
    {
        // Codes match ignoring case; a null or empty code finds nothing, and when two invites
        // share a code the first one added is returned.
        if (Helpers.isEmpty(code))
        {
            return null;
        }
        for (int i = 0, n = _invites.size(); i < n; ++i)
        {
            GInvite invite = _invites.elementAt(i);
            if (code.equalsIgnoreCase(Helpers.safeStr(invite.getCode())))
            {
                return invite;
            }
        }
        return null;
    }

    /**
     * One of the invites changed by itself (a send done by the app).
     */
    void inviteChanged(GInvitePrivate invite)
    {
        // Only the history is told; the ticket's own listeners get no event for this.
        if (null != _parent)
        {
            _parent.ticketChanged(this, BrirotoEvents.TICKET_INVITE_UPDATED);
        }
    }

    //------------------------------------------------------------------------
    // Data properties
    //------------------------------------------------------------------------

    @Override
    public GHashtable<Long, GHashtable<String, GDataRow>> getProperties()
    {
        return _properties;
    }

    @Override
    public void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        // A null table is replaced by an empty one, so the other property methods never check for
        // null.
        _properties = (null != properties) ? properties : new GHashtable<Long, GHashtable<String, GDataRow>>();
    }

    /**
     * Stores a property row; one with no value removes the property.
     */
    @Override
    public void setPropertyData(GDataRow data)
    {
        // A second row with the same partner and name replaces the first.
        Long partnerId = Long.valueOf(data.getPartnerId());
        GHashtable<String, GDataRow> rows = _properties.get(partnerId);
        // A row with no value removes that name; the partner's table stays in place even when this
        // leaves it empty.
        if (null == data.getValue())
        {
            if (null != rows)
            {
                rows.remove(data.getName());
            }
            return;
        }
        if (null == rows)
        {
            rows = new GHashtable<String, GDataRow>();
            _properties.put(partnerId, rows);
        }
        rows.put(data.getName(), data);
    }

    @Override
    public GPrimitive getProperty(long partnerId, String name)
    {
        GHashtable<String, GDataRow> rows = _properties.get(Long.valueOf(partnerId));
        // A null name gives null instead of being looked up.
        GDataRow data = ((null != rows) && (null != name)) ? rows.get(name) : null;
        return (null != data) ? data.getValue() : null;
    }

    @Override
    public GArray<Long> getPartnerIds()
    {
        // A new list, so callers may change it; its order follows the hashtable's enumeration, not
        // the order of insertion.
        GVector<Long> ids = new GVector<Long>();
        Enumeration<Long> keys = _properties.keys();
        while (keys.hasMoreElements())
        {
            ids.addElement(keys.nextElement());
        }
        return ids;
    }

    /**
     * Stores a data value under the partner and name, and sends it to the server once the ticket
     * is known there.
     */
    @Override
    public void appendData(long partnerId, String name, GPrimitive value)
    {
        if (Helpers.isEmpty(name))
        {
            return;
        }
        // Stored locally first, stamped with the SDK's time or 0; a null value removes the row
        // here but is still sent as the null value.
        setPropertyData(new DataValue(now(), partnerId, name, value));
        // postUpdate checks these conditions again and also requires that this is not the live
        // ticket and that the SDK is started.
        if (_mine && (16 == _state) && !Helpers.isEmpty(_id))
        {
            Primitive rows = new Primitive(1);
            rows.put(row(partnerId, name, value));
            Primitive payload = new Primitive(2);
            payload.put(KEY_PROPERTIES, rows);
            postUpdate(payload);
        }
        // The event fires whether or not anything was sent.
        changed(BrirotoEvents.TICKET_DATA_APPENDED);
    }

    /**
     * Marks the ticket completed on the server ("completed" property).
     */
    void complete()
    {
        // The local flag is not set here; it becomes true through merge or setCompleted. The
        // request is posted directly, so unlike postUpdate it is not limited to active tickets.
        if (_mine && !_completed && !Helpers.isEmpty(_id) && (null != _briroto))
        {
            Primitive rows = new Primitive(1);
            rows.put(row(0, KEY_COMPLETED, new Primitive(true)));
            Primitive payload = new Primitive(2);
            payload.put(KEY_PROPERTIES, rows);
            _briroto.getServerPost().invokeEndpoint(new TicketCompleteRequest(_briroto, this, payload), true);
        }
    }

    /**
     * What the ticket asks the server to store when it is sent: the message, the destination,
     * the travel mode and the data appended so far (given as the ticket's old properties).
     */
    Primitive composeProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        Primitive rows = new Primitive(1);
        if (!Helpers.isEmpty(_message))
        {
            rows.put(row(0, KEY_MESSAGE, new Primitive(_message)));
        }
        if ((null != _destination) && _destination.hasLocation())
        {
            rows.put(row(0, KEY_DESTINATION, encodePlace(_destination)));
        }
        // Visibility is written only when the ticket is hidden, since visible is the default.
        if (!isVisible())
        {
            rows.put(row(0, KEY_VISIBILITY, new Primitive(_visibility)));
        }
        if (null != properties)
        {
            Enumeration<GHashtable<String, GDataRow>> tables = properties.elements();
            while (tables.hasMoreElements())
            {
                Enumeration<GDataRow> data = tables.nextElement().elements();
                while (data.hasMoreElements())
                {
                    GDataRow value = data.nextElement();
                    // Partner rows and other platform rows, such as travel_mode or eta, are
                    // copied; the three fields written above are skipped so each appears only
                    // once.
                    boolean platform = (0 == value.getPartnerId());
                    // The ticket's own fields were written above
                    if (platform && (value.getName().equals(KEY_MESSAGE) || value.getName().equals(KEY_DESTINATION) ||
                            value.getName().equals(KEY_VISIBILITY)))
                    {
                        continue;
                    }
                    rows.put(row(value.getPartnerId(), value.getName(), value.getValue()));
                    // Each copied row is also stored on this ticket, so the given properties
                    // become its own.
                    setPropertyData(value);
                }
            }
        }
        return rows;
    }

    //------------------------------------------------------------------------
    // Arrival
    //------------------------------------------------------------------------

    @Override
    public GRegion getXoaRegion()
    {
        return _xoaRegion;
    }

    @Override
    public void setXoaRegion(GRegion region)
    {
        _xoaRegion = region;
    }

    //------------------------------------------------------------------------
    // Merge
    //------------------------------------------------------------------------

    /**
     * Takes what the server now says of the ticket.
     *
     * @param mergeInvites also take the invites and their views
     * @param notify       tell the listeners what changed
     */
    @Override
    public void merge(GTicketPrivate ticket, GBrirotoPrivate briroto, boolean mergeInvites, boolean notify)
    {
        if (null == ticket)
        {
            return;
        }
        // An SDK reference already held is kept; the one passed in is taken only when there is
        // none.
        if (null == _briroto)
        {
            _briroto = briroto;
        }

        int changes = 0;
        // The id and the code are taken only when this ticket has none; merge never overwrites
        // them.
        if (Helpers.isEmpty(_id))
        {
            _id = ticket.getId();
        }
        if (Helpers.isEmpty(_code) && !Helpers.isEmpty(ticket.getCode()))
        {
            _code = ticket.getCode();
        }
        // Ownership follows the incoming ticket in both directions and fires TICKET_TRANSFERRED.
        if (ticket.isMine() != _mine)
        {
            _mine = ticket.isMine();
            changes |= BrirotoEvents.TICKET_TRANSFERRED;
        }
        // A zero in the incoming ticket means unknown and clears nothing; a new start time fires
        // no event by itself, while a new expire time fires TICKET_DURATION_CHANGED.
        if ((0 != ticket.getStartTime()) && (ticket.getStartTime() != _startTime))
        {
            _startTime = ticket.getStartTime();
        }
        if ((0 != ticket.getExpireTime()) && (ticket.getExpireTime() != _expireTime))
        {
            _expireTime = ticket.getExpireTime();
            changes |= BrirotoEvents.TICKET_DURATION_CHANGED;
        }
        // A null message, destination or travel mode leaves ours in place, so merge can change
        // these fields but never clear them.
        if ((null != ticket.getMessage()) && !ticket.getMessage().equals(_message))
        {
            _message = ticket.getMessage();
            changes |= BrirotoEvents.TICKET_MESSAGE_CHANGED;
        }
        if ((null != ticket.getDestination()) && !samePlace(ticket.getDestination(), _destination))
        {
            _destination = ticket.getDestination();
            changes |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
        }
        if ((null != ticket.getTravelMode()) && !sameTravelMode(ticket.getTravelMode(), _travelMode))
        {
            _travelMode = ticket.getTravelMode();
            changes |= BrirotoEvents.TICKET_TRAVEL_MODE_CHANGED;
        }
        if ((0 != ticket.getEta()) && (ticket.getEta() != _eta))
        {
            _eta = ticket.getEta();
            // The ETA timestamp comes from another SelfTicketImpl when it has one; otherwise it is
            // the SDK's time at the merge.
            _etaTs = (ticket instanceof SelfTicketImpl) ? ((SelfTicketImpl)ticket).getEtaTs() : now();
            changes |= BrirotoEvents.TICKET_ETA_CHANGED;
        }
        if (null != ticket.getOwner())
        {
            _owner = ticket.getOwner();
        }
        // The request ticket is taken only once and is never replaced.
        if ((null != ticket.getRequestTicket()) && (null == _requestTicket))
        {
            _requestTicket = ticket.getRequestTicket();
        }
        // An empty incoming visibility is ignored.
        if (!Helpers.safeEquals(ticket.getVisibility(), _visibility) && !Helpers.isEmpty(ticket.getVisibility()))
        {
            _visibility = ticket.getVisibility();
            changes |= BrirotoEvents.TICKET_VISIBILITY_CHANGED;
        }
        // Completion only goes from false to true.
        if (ticket.isCompleted() && !_completed)
        {
            _completed = true;
            changes |= BrirotoEvents.TICKET_COMPLETED;
        }

        // Data properties
        Enumeration<GHashtable<String, GDataRow>> tables = ticket.getProperties().elements();
        // Incoming rows are laid over ours by partner and name; our rows the incoming lacks are
        // kept, and an incoming row with no value removes ours.
        while (tables.hasMoreElements())
        {
            Enumeration<GDataRow> data = tables.nextElement().elements();
            while (data.hasMoreElements())
            {
                setPropertyData(data.nextElement());
            }
        }

        // Fixes newer than the ones we have
        changes |= mergeTrack((GTrackPrivate)ticket.getTrack());

        if (mergeInvites)
        {
            changes |= mergeInvites(ticket.getInvites(), briroto);
        }

        // With notify false the changes are taken silently, but the state check below can still
        // fire TICKET_EXPIRED.
        if (notify && (0 != changes))
        {
            changed(changes);
        }
        if (null != briroto)
        {
            // The state is checked at the passed SDK's time; with a null SDK it is not checked.
            updateState(briroto.getTime());
        }
    }

    private int mergeTrack(GTrackPrivate track)
    {
        GLinkedList<GLocation> incoming = track.getLocationsRaw();
        GLinkedList<GLocation> mine = _track.getLocationsRaw();
        // Only fixes newer than our last fix are added, and last is not moved inside the loop: our
        // last at 5000 with incoming 4000, 6000, 5500 adds 6000 and 5500.
        long last = mine.isEmpty() ? Long.MIN_VALUE : mine.getLast().getTime();
        GLinkedList<GLocation> added = new GLinkedList<GLocation>();
        for (GLocation location : incoming)
        {
            if (location.getTime() > last)
            {
                _track.add(location, location.getTime());
                added.addLast(location);
            }
        }
        if (added.isEmpty())
        {
            return 0;
        }
        // Only the fixes added by this merge are handed to setNewLocations.
        _track.setNewLocations(added);
        return BrirotoEvents.TICKET_TRACK_CHANGED;
    }

    private int mergeInvites(GArray<GInvite> invites, GBrirotoPrivate briroto)
    {
        int changes = 0;
        for (int i = 0, n = invites.length(); i < n; ++i)
        {
            GInvitePrivate incoming = (GInvitePrivate)invites.at(i);
            GInvitePrivate existing = (GInvitePrivate)findInviteByCode(incoming.getCode());
            // An unknown code adds the incoming invite object itself and always counts as a
            // change.
            if (null == existing)
            {
                addInviteCore(incoming);
                changes |= BrirotoEvents.TICKET_INVITE_UPDATED;
                continue;
            }

            // Only the viewer counts, the last view time and a non-zero state decide whether an
            // event fires; the url, text, created time, visibility and viewer lists below are
            // copied without one.
            boolean changed = (existing.getViewers() != incoming.getViewers()) ||
                    (existing.getViewing() != incoming.getViewing()) ||
                    (existing.getLastViewTime() != incoming.getLastViewTime()) ||
                    ((0 != incoming.getState()) && (existing.getState() != incoming.getState()));
            // The viewer counts and the view time are copied even when they are zero.
            existing.setViewers(incoming.getViewers());
            existing.setViewing(incoming.getViewing());
            existing.setLastViewTime(incoming.getLastViewTime());
            if (0 != incoming.getState())
            {
                existing.setState(incoming.getState());
            }
            if (!Helpers.isEmpty(incoming.getUrl()))
            {
                existing.setUrl(incoming.getUrl());
            }
            if (!Helpers.isEmpty(incoming.getText()))
            {
                existing.setText(incoming.getText());
            }
            if (0 != incoming.getCreatedTime())
            {
                existing.setCreatedTime(incoming.getCreatedTime());
            }
            existing.setVisible(incoming.isVisible());
            // The viewer lists are allocated to match the incoming invite before its users are
            // merged into them.
            existing.allocateViewers(null != incoming.getViewerUsers(), null != incoming.getViewingUsers());
            if (null != incoming.getViewerUsers())
            {
                ((GInviteViewersPrivate)existing.getViewerUsers()).merge(briroto, incoming.getViewerUsers(), true);
            }
            if (null != incoming.getViewingUsers())
            {
                ((GInviteViewersPrivate)existing.getViewingUsers()).merge(briroto, incoming.getViewingUsers(), true);
            }
            if (changed)
            {
                changes |= BrirotoEvents.TICKET_INVITE_UPDATED;
            }
        }
        return changes;
    }

    //------------------------------------------------------------------------
    // History
    //------------------------------------------------------------------------

    /**
     * The ticket is now in the given history.
     */
    void attach(HistoryManagerImpl parent, GBrirotoPrivate briroto)
    {
        // attach also sets the SDK, replacing any earlier one.
        _parent = parent;
        _briroto = briroto;
    }

    void detach()
    {
        // The SDK reference is kept, so changed still fires listener events after detach, just not
        // to a history.
        _parent = null;
    }

    //------------------------------------------------------------------------
    // GEventSink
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

    /**
     * The SDK object that first sends the ticket an event is the one it works with from then on.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        if ((null == _briroto) && (briroto instanceof GBrirotoPrivate))
        {
            _briroto = (GBrirotoPrivate)briroto;
        }
        // This ticket, not the CommonSink, is given to listeners as the source; events from
        // another SDK object later do not replace the one stored.
        _sink.eventsOccurred(this, briroto, type, code, extra);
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
     * Tells the listeners, and the history holding the ticket, what changed.
     */
    private void changed(int changes)
    {
        // With no SDK nothing is reported, to listeners or to the history, so changes made before
        // attach, merge or a first event stay silent.
        if (null == _briroto)
        {
            return;
        }
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, changes, this);
        if (null != _parent)
        {
            _parent.ticketChanged(this, changes);
        }
    }

    private void postProperty(String name, GPrimitive value)
    {
        Primitive rows = new Primitive(1);
        rows.put(row(0, name, value));
        Primitive payload = new Primitive(2);
        payload.put(KEY_PROPERTIES, rows);
        postUpdate(payload);
    }

    /**
     * Sends a change of one of my active tickets to the server.
     */
    private void postUpdate(GPrimitive payload)
    {
        // The live ticket never posts, and neither does any ticket that is not mine, not active,
        // has no id, or whose SDK is not started.
        if (_mine && !_self && (16 == _state) && !Helpers.isEmpty(_id) && (null != _briroto) && _briroto.isStarted())
        {
            _briroto.getServerPost().invokeEndpoint(new TicketRequestBase(_briroto, _id, payload) {}, true);
        }
    }

    private long now()
    {
        // Without an SDK this is 0, so rows stored before attach carry time 0.
        return (null != _briroto) ? _briroto.getTime() : 0;
    }

    /**
     * A property as the server takes it: {"pid", "n", "v"}.
     */
    private static Primitive row(long partnerId, String name, GPrimitive value)
    {
        Primitive row = new Primitive(2);
        row.put(Helpers.staticString("pid"), partnerId);
        row.put(Helpers.staticString("n"), name);
        // A missing value becomes the null value, so "v" is always present in the row.
        row.put(Helpers.staticString("v"), (null != value) ? value : new Primitive(64));
        return row;
    }

    static Primitive encodePlace(GPlace place)
    {
        Primitive p = new Primitive(2);
        // Gives {"lat", "lng"}, plus "name" only when it is not empty.
        p.put(Helpers.staticString("lat"), place.getLatitude());
        p.put(Helpers.staticString("lng"), place.getLongitude());
        if (!Helpers.isEmpty(place.getName()))
        {
            p.put(Helpers.staticString("name"), place.getName());
        }
        return p;
    }

    private static Primitive encodeEta(long etaTs, long eta)
    {
        Primitive p = new Primitive(2);
        p.put(Helpers.staticString("eta_ts"), etaTs);
        p.put(Helpers.staticString("eta"), eta);
        return p;
    }

    private static boolean samePlace(GPlace a, GPlace b)
    {
        // Coordinates compare exactly as doubles; a null on either side is never the same, so a
        // null destination always counts as different.
        return (null != a) && (null != b) && (a.getLatitude() == b.getLatitude()) &&
                (a.getLongitude() == b.getLongitude()) && Helpers.safeEquals(a.getName(), b.getName());
    }

    private static boolean sameTravelMode(GCommon a, GCommon b)
    {
        if ((a instanceof TravelMode) && (b instanceof TravelMode))
        {
            // Two modes of the same type are the same, whatever their settings.
            return ((TravelMode)a).getType() == ((TravelMode)b).getType();
        }
        return a == b;
    }

    /**
     * Package-visible, so other classes of the package build and read rows with the same names.
     */
    static final String KEY_MESSAGE = Helpers.staticString("message");
    static final String KEY_DESTINATION = Helpers.staticString("destination");
    static final String KEY_VISIBILITY = Helpers.staticString("visibility");
    static final String KEY_TRAVEL_MODE = Helpers.staticString("travel_mode");
    static final String KEY_ETA = Helpers.staticString("eta");
    static final String KEY_COMPLETED = Helpers.staticString("completed");
    static final String KEY_DURATION = Helpers.staticString("duration");
    static final String KEY_PROPERTIES = Helpers.staticString("properties");

    /**
     * Set once by the constructor; unlike _mine it never changes.
     */
    private boolean _self;
    private GBrirotoPrivate _briroto;
    /**
     * Set by attach and cleared by detach; changed and setExpireTime report to it.
     */
    private HistoryManagerImpl _parent;
    private GUser _user;
    private CommonSink _sink;

    private String _id;
    private String _code;
    private String _name;
    private String _reference;
    private String _source;
    /**
     * Exactly one of the state bits listed on the class.
     */
    private int _state;
    private boolean _mine;
    private boolean _completed;
    private boolean _cancelled;
    private boolean _standalone;
    private boolean _appActive;
    private boolean _someoneWatching;
    private String _visibility;
    private GAppProfile _owner;

    /**
     * Requested length in ms; getDuration prefers the span between start and expiry once both are
     * known.
     */
    private int _duration;
    private long _startTime;
    private long _expireTime;
    private long _next;
    /**
     * Device time when the ticket joined the history as a server ticket, 0 when restored from
     * storage.
     */
    private long _joinedTime;

    private String _message;
    private GPlace _destination;
    private TrackImpl _track;
    private GTrack _route;
    private GCommon _travelMode;
    /**
     * Travel time in ms; _etaTs is the time it was worked out, and both are 0 when there is no
     * ETA.
     */
    private long _eta;
    private long _etaTs;

    private GTicket _requestTicket;
    private boolean _requestNoReply;
    private String _requestScenario;

    private GVector<GInvite> _invites;
    private GHashtable<Long, GHashtable<String, GDataRow>> _properties;
    private GRegion _xoaRegion;
}
