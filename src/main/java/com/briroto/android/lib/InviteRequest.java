/*
 * Fetches one invite by its id from the invites endpoint and turns the parsed JSON reply into app
 * state. The nested response handler picks a sub-handler from the reply's type field. process()
 * then routes to the ticket invite, group invite or ticket request branch, and each branch updates
 * the user or group manager and fires events. Success and failure codes go to the optional sink
 * with the invite id. The flags given at construction choose between a properties-only fetch and a
 * full view.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/* package */ class InviteRequest extends ApiRequest
{
    public InviteRequest(GBrirotoPrivate briroto, String inviteId, GEventSink sink, int flags, GInvite predefInvite)
    {
        // Initialize
        _briroto = briroto;
        this.inviteId = inviteId;
        _sink = sink;
        eventType = 2;
        successCode = 1;
        failureCode = 2;
        _flags = flags;
        _predefInvite = predefInvite;
        limitInvites = true;
        // Bit 1 of the flags selects properties-only and bit 2 starts tracking, so flags 3 sets
        // both and flags 2 sets only startTracking.
        propertiesOnly = (0 != (_flags & 1));
        startTracking = (0 != (_flags & 2));
        nextCursor = 0L;
        fullTrail = _briroto.getConfigPrivate().isTrackTrimmingEnabled();
        response = new InviteResponseHandler();
        // The same handler object is stored as the typed response and as the inherited
        // _responseHandler, so parsing fills the fields that process() later reads.
        _responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        // first stays true until a query parameter is written, so it chooses between '?' and '&'
        // and makes the result true only when a query string was added. Example: with limitInvites
        // true, nextCursor 42 and fullTrail true, the path becomes invites/<id>?next=42 and the
        // method returns true.
        boolean first = true;

        sb.append("invites/");
        sb.append(inviteId);

        // A properties-only request skips the limit and cursor parameters entirely.
        if (propertiesOnly) {
            sb.append("/properties");
        } else {
            if (!limitInvites) {
                sb.append("?limit=0");
                first = false;
            }

            if (0L != nextCursor) {
                if (first) {
                    sb.append('?');
                } else {
                    sb.append('&');
                }

                first = false;
                sb.append("next=");
                sb.append(nextCursor);
            }
        }

        // The full_trail parameter is added when the config has not enabled track trimming, and it
        // comes after any other parameter.
        if (!fullTrail) {
            char ch = first ? '?' : '&';

            sb.append(ch);
            sb.append("full_trail=true");

            first = false;
        }

        return (!first);
    }

    @Override
    public boolean userAgent()
    {
        return true;
    }

    @Override
    public boolean process()
    {
        // On an ok result at most one branch runs, checked in the order ticket invite, group
        // invite, ticket request, and its result becomes the return value. The sink still gets the
        // success code when no branch matched or the branch returned false.
        if (response.result.equals("ok")) {
            boolean success = false;
            if (null != response.ticketInvite) {
                success = handleTicketInvite();
            } else if (null != response.groupInvite) {
                success = handleGroupInvite();
            } else if (null != response.ticketRequest) {
                success = handleTicketRequest();
            }
            if ((null != _sink) && (0 != successCode)) {
                _sink.eventsOccurred(_briroto, eventType, successCode, inviteId);
            }
            return success;
        }

        // The parser records an unknown invite type as the invite_code error, so it lands here and
        // the sink gets the failure code; any other error makes process() return true with no
        // event.
        if (response.errorCode.equals("invite_code")) {
            return notifyFailure();
        }

        return true;
    }

    @Override
    public void cancel()
    {
        // A fresh handler drops whatever was parsed so far, and both references are replaced so
        // they keep pointing to one object.
        response = new InviteResponseHandler();
        _responseHandler = response;
    }

    public GTicket getTicket()
    {
        // Only valid after a ticket invite reply was parsed; for the other reply types
        // ticketInvite is null.
        return response.ticketInvite.ticket;
    }

    /* package */ protected static class InviteResponseHandler extends JsonResponseHandler
    {
        public TicketInviteHandler ticketInvite;
        public GroupInviteHandler groupInvite;
        public TicketRequestHandler ticketRequest;

        @Override
        public boolean primitive(int stackId, GJsonPrimitive primitive)
        {
            // Stack id 1 carries the top-level result, and stack id 2 carries the type, time and
            // error fields of the nested object; primitives at any other id are ignored.
            switch (stackId) {
                case 1:
                    if (currentKey.equals("result")) {
                        result = primitive.ownString(true);
                    }
                    break;

                case 2:
                    if (currentKey.equals("type")) {
                        // A recognised type creates its sub-handler and pushes it on jsonStack, so
                        // that handler parses the rest of the object and its field is the one
                        // process() checks.
                        String type = primitive.getString(true);
                        if (type.equals("ticket_invite")) {
                            ticketInvite = new TicketInviteHandler(jsonStack, stackId);
                            jsonStack.pushHandler(ticketInvite);
                        } else if (type.equals("group_invite")) {
                            groupInvite = new GroupInviteHandler(jsonStack, stackId);
                            jsonStack.pushHandler(groupInvite);
                        } else if (type.equals("ticket_request")) {
                            ticketRequest = new TicketRequestHandler(jsonStack, stackId);
                            jsonStack.pushHandler(ticketRequest);
                        } else {
                            // Everything else is an error
                            result = Helpers.staticString("failure");
                            errorCode = Helpers.staticString("invite_code");
                        }
                    } else if (currentKey.equals("time")) {
                        _time = primitive.getLong();
                    } else if (currentKey.equals("error")) {
                        errorCode = primitive.ownString(true);
                    } else if (currentKey.equals("error_detail")) {
                        errorDetail = primitive.ownString(true);
                    }
                    break;

                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int stackId)
        {
            // Ending the object at stack id 1 pops the top handler off jsonStack; ending any other
            // object changes nothing.
            if (1 == stackId) {
                jsonStack.popHandler();
            }
            return true;
        }
    }

    /* package */ protected boolean handleTicketInvite()
    {
        GUserManagerPrivate userMgr = (GUserManagerPrivate)_briroto.getUserManager();
        GUserPrivate user = response.ticketInvite.user;
        GTicketPrivate ticket = response.ticketInvite.ticket;
        GTrackPrivate track =(GTrackPrivate)ticket.getTrack();

        // When the ticket's track has points, the user's location becomes the last recorded point.
        if (track.length() > 0) {
            user.setLocation((GLocation)track.getLocationsRaw().getLast());
        }

        // The ticket's code and id both become the invite id, and its state is updated against the
        // current briroto time.
        ticket.setCode(inviteId);
        ticket.setId(inviteId);
        ticket.updateState(_briroto.getTime());

        GTicketPrivate requestTicket = response.ticketInvite.requestTicket;
        if (null != requestTicket) {
            // The invites on the attached request ticket get this invite id as their reference
            // before the request ticket is linked.
            applyReference(requestTicket);
            ticket.setRequestTicket(requestTicket);
        }

        String reference = response.ticketInvite.reference;
        if (!Helpers.isEmpty(reference)) {
            ticket.setReference(reference);
        }

        GUserPrivate userResolved = userMgr.resolveUser(user);
        // An unresolved user ends the handling as a success, with no view and no event.
        if (null == userResolved) {
            return true;
        }

        UserTicketImpl userTicket = new UserTicketImpl(userResolved, ticket, _predefInvite);
        // A properties-only fetch clears the next cursor and emits event 1 with code 4194304 only
        // if the user has no ticket with this invite code yet. A full fetch hands the ticket to
        // viewTicket and, when the start-tracking flag is set, starts tracking the user.
        if (propertiesOnly) {
            ticket.setNext(0L);
            if (null == userResolved.findTicketByInviteCode(inviteId)) {
                _briroto.eventsOccurred(_briroto, 1, 4194304, userTicket);
            }
        } else {
            userMgr.viewTicket(userTicket);
            if (startTracking) {
                userMgr.startTracking(userResolved);
            }
        }

        return true;
    }

    /* package */ protected boolean handleGroupInvite()
    {
        GroupInviteHandler groupInviteHandler = response.groupInvite;
        // A group invite without a group id is reported to the sink as a failure and returns
        // false.
        if (Helpers.isEmpty(groupInviteHandler.groupId)) {
            return notifyFailure();
        }

        GGroupManagerPrivate groupMgr = (GGroupManagerPrivate)_briroto.getGroupManager();

        // Group already exists?
        if (null != groupMgr.findGroupByGroupId(groupInviteHandler.groupId)) {
            return true;
        }

        // Invitation already exists?
        if (null != groupMgr.findPendingGroupByGroupId(groupInviteHandler.groupId)) {
            return true;
        }

        // Create a new pending group
        GGroupPrivate pendingGroup = new GroupImpl(false);
        // The pending group takes the invite id as its code and is added to the manager before its
        // group id and members are set.
        pendingGroup.setCode(inviteId);

        // Add the pending group to the group manager
        groupMgr.addPendingGroup(pendingGroup);

        // Set some properties
        pendingGroup.setId(groupInviteHandler.groupId);

        // When the moderator's id is not empty, it becomes the user id of a member that holds no
        // other data.
        String name = groupInviteHandler.moderator.getId();
        if (!Helpers.isEmpty(name)) {
            GGroupMemberPrivate moderatorMember = new GroupMemberImpl(null, null);
            moderatorMember.setUserId(name);
            pendingGroup.addMember(moderatorMember);
        }

        // The pending group is put in state 3, and event 9 with code 2 is sent through the group
        // manager.
        pendingGroup.setState(3);
        groupMgr.eventsOccurred(_briroto, 9, 2, pendingGroup);

        return true;
    }

    /* package */ protected boolean handleTicketRequest()
    {
        GUserManagerPrivate userMgr = (GUserManagerPrivate)_briroto.getUserManager();
        GUserPrivate user = response.ticketRequest.user;
        GTicketPrivate ticket = response.ticketRequest.ticket;

        // A ticket request gets the invite id as its code only; unlike a ticket invite, its id is
        // left as parsed.
        ticket.setCode(inviteId);

        String reference = response.ticketRequest.reference;
        if (!Helpers.isEmpty(reference)) {
            ticket.setReference(reference);
        }

        // Each invite on the request gets the invite id as its reference, and this runs after the
        // ticket's own reference is set.
        applyReference(ticket);

        GUserPrivate userResolved = userMgr.resolveUser(user);
        // The request is kept by its code with who asks, where the reply to it looks it up
        if (null != userResolved) {
            userMgr.addTicketToInviteIndex(userResolved, ticket);
        }
        // Event 1 with code 8388608 fires even when the user could not be resolved; the user
        // ticket then holds a null user.
        UserTicketImpl userTicket =new UserTicketImpl(userResolved, ticket, _predefInvite);
        _briroto.eventsOccurred(_briroto, 1, 8388608, userTicket);

        return true;
    }

    protected boolean notifyFailure()
    {
        // Sends the failure code with this invite id when a sink is present, and returns false so
        // that process() reports failure.
        if (null != _sink) {
            _sink.eventsOccurred(_briroto, eventType, failureCode, inviteId);
        }

        return false;
    }

    protected void applyReference(GTicketPrivate ticket)
    {
        // Assign reference to all invitees for this ticket
        GArray<GInvite> invites = ticket.getInvites();
        // A ticket with no invite list is treated as having no invites.
        int num = (null == invites) ? 0 : invites.length();

        for (int i=0; i<num; ++i) {
            ((GInvitePrivate)invites.at(i)).setReference(inviteId);
        }
    }

    protected GBrirotoPrivate _briroto;
    protected String inviteId;
    /**
     * eventType, successCode and failureCode are the values the sink receives; the constructor
     * sets them to 2, 1 and 2, and a zero successCode suppresses the success event.
     */
    protected int eventType;
    protected int successCode;
    protected int failureCode;
    protected InviteResponseHandler response;

    /**
     * _sink may be null, in which case neither success nor failure is reported to it.
     */
    private GEventSink _sink;
    private int _flags;
    private GInvite _predefInvite;

    private boolean propertiesOnly;
    private boolean startTracking;
    private boolean fullTrail;

    // Used to return the next cursor
    protected boolean limitInvites;
    protected long nextCursor;
}
