package com.briroto.stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the SDK's server API, cards area: cards with their members, invites, shared
 * tickets and requests, an activity event for each change (cards/{id}/activity), and the card-type
 * catalogue the server holds. Only members reach a card (else invalid_access). Each change is
 * also kept as the push the server would send to the card's other members (n_card; n_cards_feed
 * to an account a member let in); a test hands them to the SDK through takePushes.
 */
public class CardEndpoints
{
    public CardEndpoints(CoreState core)
    {
        _core = core;
    }

    public void register(StubServer server)
    {
        server.keep(this);
        server.get("/v2/cards", this::cards);
        server.post("/v2/cards", this::createCard);
        server.get("/v2/cards/types", request -> Reply.ok(TYPES));
        server.post("/v2/cards/invites/{code}/accept", this::acceptInvite);
        server.get("/v2/cards/{id}", this::card);
        server.route("PUT", "/v2/cards/{id}", this::rename);
        server.get("/v2/cards/{id}/activity", this::activity);
        server.post("/v2/cards/{id}/state/acknowledge", this::acknowledge);
        server.get("/v2/cards/{id}/members/{mid}", this::member);
        server.route("DELETE", "/v2/cards/{id}/members/{mid}", this::deleteMember);
        server.post("/v2/cards/{id}/invites", this::createInvite);
        server.get("/v2/cards/{id}/invites/{iid}", this::invite);
        server.route("DELETE", "/v2/cards/{id}/invites/{iid}", this::deleteInvite);
        server.post("/v2/cards/{id}/ticket", request -> setTicket(request, "ticket", "member_started_sharing"));
        server.route("DELETE", "/v2/cards/{id}/ticket", request -> clearTicket(request, "ticket", "member_stopped_sharing"));
        server.post("/v2/cards/{id}/request", request -> setTicket(request, "request", "member_started_requesting"));
        server.route("DELETE", "/v2/cards/{id}/request", request -> clearTicket(request, "request", "member_stopped_requesting"));
        server.route("DELETE", "/v2/cards/{id}/requests/{code}", this::declineRequest);
    }

    // Stub-side methods

    /**
     * The pushes the server sent to the account since the last call, oldest first (the JSON the
     * device gets, for GBriroto.handleRemoteNotification).
     */
    public synchronized List<String> takePushes(String accountId)
    {
        List<String> pushes = _pushes.remove(accountId);
        return (null == pushes) ? new ArrayList<>() : pushes;
    }

    // Cards

    private synchronized Reply cards(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        List<Object> list = new ArrayList<>();
        for (Card card : _cards.values())
        {
            if (null != card.memberOf(account.id))
            {
                list.add(card.json(false, false));
            }
        }
        return Reply.ok(list);
    }

    /**
     * A new card of the given type (the first type when none) with the caller as its member.
     */
    private synchronized Reply createCard(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        Map<String, Object> body = body(request);
        Object typeId = body.getOrDefault("type_id", "family");
        if (!TYPES.stream().anyMatch(type -> ((Map<?, ?>)type).get("id").equals(typeId)))
        {
            return Reply.error("invalid_argument", "unknown card type " + typeId);
        }
        Card card = new Card("c" + (_cards.size() + 1) + CoreState.randomText(6), (String)typeId, (String)body.get("name"));
        _cards.put(card.id, card);
        Member member = card.addMember(account.id, null, null);
        Map<String, Object> event = record(card, member, "member_added", Json.obj("member_id", member.id));
        return withActivity(request, card.json(true, true), event);
    }

    private synchronized Reply card(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        return Reply.ok(access.card.json("true".equals(request.query("members")), "true".equals(request.query("invites"))));
    }

    private synchronized Reply rename(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Object name = body(request).get("name");
        if (!(name instanceof String) || ((String)name).isEmpty())
        {
            return Reply.error("invalid_argument", "no name");
        }
        access.card.name = (String)name;
        access.card.touch();
        Map<String, Object> event = record(access.card, access.member, "card_modified", Json.obj("name", name));
        return withActivity(request, access.card.json(false, false), event);
    }

    /**
     * Events newest first (sort=oldest reverses), filtered by from_ts/to_ts (created time) and
     * from_id/to_id (after/before that event). Without a limit, more than MAX_EVENTS events are
     * refused with too_many_events.
     */
    private synchronized Reply activity(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        List<Map<String, Object>> events = access.card.events;
        int from = indexOf(events, request.query("from_id")) + 1;
        int to = (null == request.query("to_id")) ? events.size() : Math.max(from, indexOf(events, request.query("to_id")));
        long fromTs = number(request.query("from_ts"), Long.MIN_VALUE);
        long toTs = number(request.query("to_ts"), Long.MAX_VALUE);
        List<Map<String, Object>> answer = new ArrayList<>();
        for (int i = to - 1; i >= from; --i)
        {
            long created = (Long)events.get(i).get("created_time");
            if ((created >= fromTs) && (created <= toTs))
            {
                answer.add(events.get(i));
            }
        }
        long limit = number(request.query("limit"), -1);
        if ((limit < 0) && (answer.size() > MAX_EVENTS))
        {
            return Reply.error("too_many_events", answer.size() + " events, more than " + MAX_EVENTS);
        }
        if ((limit >= 0) && (answer.size() > limit))
        {
            answer = answer.subList(0, (int)limit);
        }
        if ("oldest".equals(request.query("sort")))
        {
            java.util.Collections.reverse(answer);
        }
        return Reply.ok(answer);
    }

    /**
     * The caller has seen everything up to now; the other members hear of it by a push only.
     */
    private synchronized Reply acknowledge(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        access.member.acknowledged = System.currentTimeMillis();
        access.member.touch();
        push(access.card, access.member, "member_state_updated", access.member.id);
        return Reply.ok(access.member.stateJson());
    }

    // Members

    private synchronized Reply member(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Member member = access.card.members.get(request.param("mid"));
        return (null == member) ? Reply.error("invalid_member", "no such member") : Reply.ok(member.json());
    }

    /**
     * Removes a member (the caller's own member: leaving). The removed account still gets the
     * push of its removal.
     */
    private synchronized Reply deleteMember(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Member member = access.card.members.get(request.param("mid"));
        if (null == member)
        {
            return Reply.error("invalid_member", "no such member");
        }
        Map<String, Object> event = record(access.card, access.member, "member_removed", Json.obj("member_id", member.id));
        access.card.members.remove(member.id);
        access.card.touch();
        return withActivity(request, Json.obj(), event);
    }

    // Invites

    /**
     * A card invite with a fresh card code (aspect 3); send "server" means the server delivers
     * it, "client" that the app does.
     */
    private synchronized Reply createInvite(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Map<String, Object> body = body(request);
        Object type = body.get("type");
        if (!(type instanceof String) || ((String)type).isEmpty())
        {
            return Reply.error("invalid_argument", "no invite type");
        }
        Invite invite = new Invite("i" + (++_inviteCount), access.card, access.member, newCode());
        invite.type = (String)type;
        invite.name = (String)body.get("name");
        invite.address = (String)body.get("address");
        invite.url = "https://" + request.header("Host") + "/" + invite.code;
        invite.text = "Join " + access.card.name + ": " + invite.url;
        if ("account".equals(type) && (null != _core.find(invite.address)))
        {
            invite.inviteeUserId = invite.address;
        }
        access.card.invites.put(invite.id, invite);
        _codes.put(invite.code, invite);
        access.card.touch();
        Map<String, Object> event = record(access.card, access.member, "invite_added", Json.obj("invite_id", invite.id));
        return withActivity(request, invite.json(), event);
    }

    private synchronized Reply invite(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Invite invite = access.card.invites.get(request.param("iid"));
        return (null == invite) ? Reply.error("invalid_invite", "no such invite") : Reply.ok(invite.json());
    }

    private synchronized Reply deleteInvite(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Invite invite = access.card.invites.remove(request.param("iid"));
        if (null == invite)
        {
            return Reply.error("invalid_invite", "no such invite");
        }
        _codes.remove(invite.code);
        access.card.touch();
        Map<String, Object> event = record(access.card, access.member, "invite_removed", Json.obj("invite_id", invite.id));
        return withActivity(request, Json.obj(), event);
    }

    /**
     * Without a body the caller joins the card of the code ({type: "card", ...card}); with
     * {card_id} a member of that card lets the invite's invitee in ({type: "card_member",
     * ...member}).
     */
    private synchronized Reply acceptInvite(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        Invite invite = _codes.get(request.param("code"));
        if (null == invite)
        {
            return Reply.error("invite_code", "unknown card invite code");
        }
        Card card = invite.card;
        Object cardId = body(request).get("card_id");
        if (null == cardId)
        {
            Member member = card.memberOf(account.id);
            if (null == member)
            {
                member = card.addMember(account.id, invite.id, invite.inviter);
                record(card, member, "member_added", Json.obj("member_id", member.id, "invite_id", invite.id));
            }
            Map<String, Object> reply = card.json(true, true);
            reply.put("type", "card");
            return Reply.ok(reply);
        }
        Member accepter = card.id.equals(cardId) ? card.memberOf(account.id) : null;
        if (null == accepter)
        {
            return Reply.error("invalid_access", "not a member of the card");
        }
        if ((null == invite.inviteeUserId) || (null != card.memberOf(invite.inviteeUserId)))
        {
            return Reply.error("invalid_argument", "the invite has no invitee to let in");
        }
        Member member = card.addMember(invite.inviteeUserId, invite.id, accepter);
        Map<String, Object> event = record(card, accepter, "member_added", Json.obj("member_id", member.id, "invite_id", invite.id));
        addPush(invite.inviteeUserId, Json.obj("type", "n_cards_feed", "body", Json.obj("type", "card_joined", "card_id", card.id)));
        Map<String, Object> reply = member.json();
        reply.put("type", "card_member");
        return withActivity(request, reply, event);
    }

    // Shared tickets and requests

    /**
     * The caller's shared ticket or request ({invite_code, ticket_id?, reference?, invitees}),
     * replacing any earlier one.
     */
    private synchronized Reply setTicket(Request request, String slot, String eventType)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Map<String, Object> body = body(request);
        if (!(body.get("invite_code") instanceof String))
        {
            return Reply.error("invalid_argument", "no invite_code");
        }
        Map<String, Object> ticket = Json.obj("invite_code", body.get("invite_code"), "ticket_id", body.get("ticket_id"),
            "reference", body.get("reference"), "created_time", System.currentTimeMillis(),
            "invitees", body.getOrDefault("invitees", Json.obj("type", "all")));
        access.member.slots.put(slot, ticket);
        access.member.touch();
        Map<String, Object> event = record(access.card, access.member, eventType, Json.obj("member_id", access.member.id, slot, ticket));
        return withActivity(request, ticket, event);
    }

    private synchronized Reply clearTicket(Request request, String slot, String eventType)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        Map<String, Object> ticket = access.member.slots.remove(slot);
        if (null == ticket)
        {
            return Reply.error("invalid_argument", "no " + slot);
        }
        access.member.touch();
        Map<String, Object> event = record(access.card, access.member, eventType, Json.obj("member_id", access.member.id, slot, ticket));
        return withActivity(request, Json.obj(), event);
    }

    /**
     * The caller declines another member's request, named by its invite code.
     */
    private synchronized Reply declineRequest(Request request)
    {
        Access access = access(request);
        if (null != access.refusal)
        {
            return access.refusal;
        }
        String code = request.param("code");
        for (Member member : access.card.members.values())
        {
            Map<String, Object> requested = member.slots.get("request");
            if ((null != requested) && code.equals(requested.get("invite_code")) && (member != access.member))
            {
                Map<String, Object> event = record(access.card, access.member, "member_declined_request",
                    Json.obj("member_id", member.id, "request", requested));
                return withActivity(request, Json.obj(), event);
            }
        }
        return Reply.error("invalid_argument", "no request with that code");
    }

    // Helpers

    private static class Access
    {
        Card card;
        Member member;
        Reply refusal;
    }

    /**
     * The card of the path and the caller's member in it; a card the caller is not a member of
     * (or no card) is refused with invalid_access.
     */
    private Access access(Request request)
    {
        Access access = new Access();
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            access.refusal = UNAUTHORIZED;
            return access;
        }
        access.card = _cards.get(request.param("id"));
        access.member = (null == access.card) ? null : access.card.memberOf(account.id);
        if (null == access.member)
        {
            access.refusal = Reply.error("invalid_access", "not a member of the card");
        }
        return access;
    }

    /**
     * Records the change as an event of the card and pushes it to the card's other members.
     */
    private Map<String, Object> record(Card card, Member actor, String type, Map<String, Object> data)
    {
        // Each event later than the one before, as the server orders them (the SDK sorts by it)
        long now = _lastEventTime = Math.max(System.currentTimeMillis(), _lastEventTime + 1);
        Map<String, Object> event = Json.obj("id", "e" + (++_eventCount), "card_id", card.id, "member_id", actor.id,
            "user_id", actor.userId, "kind", "native", "type", type, "data", data, "created_time", now, "last_modified", now);
        card.events.add(event);
        push(card, actor, type, (String)data.getOrDefault("member_id", actor.id));
        return event;
    }

    private void push(Card card, Member actor, String type, String memberId)
    {
        for (Member member : card.members.values())
        {
            if (member != actor)
            {
                addPush(member.userId, Json.obj("type", "n_card",
                    "body", Json.obj("card_id", card.id, "type", type, "member_id", memberId)));
            }
        }
    }

    private void addPush(String accountId, Map<String, Object> push)
    {
        _pushes.computeIfAbsent(accountId, id -> new ArrayList<>()).add(Json.write(push));
    }

    /**
     * ?activity=true puts the call's event in meta.activity.
     */
    private static Reply withActivity(Request request, Object payload, Map<String, Object> event)
    {
        Reply reply = Reply.ok(payload);
        if (!"true".equals(request.query("activity")))
        {
            return reply;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> envelope = (Map<String, Object>)Json.parse(reply.body);
        @SuppressWarnings("unchecked")
        Map<String, Object> meta = (Map<String, Object>)envelope.get("meta");
        meta.put("activity", Json.arr(event));
        return Reply.json(200, envelope);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Request request)
    {
        Object body = request.json();
        return (body instanceof Map) ? (Map<String, Object>)body : new HashMap<>();
    }

    /**
     * The index of the event of that id, -1 when there is none.
     */
    private static int indexOf(List<Map<String, Object>> events, String id)
    {
        for (int i = 0; i < events.size(); ++i)
        {
            if (events.get(i).get("id").equals(id))
            {
                return i;
            }
        }
        return -1;
    }

    private static long number(String text, long missing)
    {
        return (null == text) ? missing : Long.parseLong(text);
    }

    /**
     * A fresh card invite code: a number whose two low bits are 3, in base 32 (digits and letters
     * without I, L, O, U), then the number modulo 31 as a check character.
     */
    private String newCode()
    {
        while (true)
        {
            long value = ((1L << 20) + RANDOM.nextInt(1 << 28)) * 4 + 3;
            StringBuilder code = new StringBuilder();
            for (long rest = value; rest > 0; rest >>= 5)
            {
                code.insert(0, CODE_ALPHABET.charAt((int)(rest & 31)));
            }
            code.append(CODE_ALPHABET.charAt((int)(value % 31)));
            if (!_codes.containsKey(code.toString()))
            {
                return code.toString();
            }
        }
    }

    private class Card
    {
        Card(String id, String typeId, String name)
        {
            this.id = id;
            this.typeId = typeId;
            this.name = name;
        }

        Member memberOf(String userId)
        {
            for (Member member : members.values())
            {
                if (member.userId.equals(userId))
                {
                    return member;
                }
            }
            return null;
        }

        Member addMember(String userId, String inviteId, Member inviter)
        {
            Member member = new Member("m" + (++_memberCount), userId, this, inviteId, inviter);
            members.put(member.id, member);
            touch();
            return member;
        }

        void touch()
        {
            modified = System.currentTimeMillis();
        }

        Map<String, Object> json(boolean withMembers, boolean withInvites)
        {
            Map<String, Object> json = Json.obj("id", id, "type_id", typeId, "name", name, "created_time", created, "last_modified", modified);
            if (withMembers)
            {
                List<Object> list = new ArrayList<>();
                members.values().forEach(member -> list.add(member.json()));
                json.put("members", list);
            }
            if (withInvites)
            {
                List<Object> list = new ArrayList<>();
                invites.values().forEach(invite -> list.add(invite.json()));
                json.put("invites", list);
            }
            return json;
        }

        final String id;
        final String typeId;
        String name;
        final long created = System.currentTimeMillis();
        long modified = created;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Invite> invites = new LinkedHashMap<>();
        final List<Map<String, Object>> events = new ArrayList<>();
    }

    private static class Member
    {
        Member(String id, String userId, Card card, String inviteId, Member inviter)
        {
            this.id = id;
            this.userId = userId;
            this.card = card;
            this.inviteId = inviteId;
            this.inviter = inviter;
        }

        void touch()
        {
            modified = System.currentTimeMillis();
        }

        Map<String, Object> descriptor()
        {
            return Json.obj("id", id, "user_id", userId, "card_id", card.id);
        }

        Map<String, Object> stateJson()
        {
            return Json.obj("last_acknowledged_time", acknowledged);
        }

        /**
         * A member as the client reads it; no "ticket"/"request" key when there is none.
         */
        Map<String, Object> json()
        {
            Map<String, Object> json = descriptor();
            json.put("created_time", created);
            json.put("last_modified", modified);
            json.put("state", stateJson());
            json.putAll(slots);
            if (null != inviteId)
            {
                json.put("invite_id", inviteId);
            }
            if (null != inviter)
            {
                json.put("inviter", inviter.descriptor());
            }
            return json;
        }

        final String id;
        final String userId;
        final Card card;
        final String inviteId;
        final Member inviter;
        final long created = System.currentTimeMillis();
        long modified = created;
        long acknowledged;
        // "ticket" and "request": the card tickets the member shares and asks with
        final Map<String, Map<String, Object>> slots = new LinkedHashMap<>();
    }

    private static class Invite
    {
        Invite(String id, Card card, Member inviter, String code)
        {
            this.id = id;
            this.card = card;
            this.inviter = inviter;
            this.code = code;
        }

        Map<String, Object> json()
        {
            Map<String, Object> json = Json.obj("id", id, "card_id", card.id, "created_time", created, "last_modified", created,
                "invite", Json.obj("type", type, "name", name, "address", address, "url", url, "text", text, "code", code),
                "inviter", inviter.descriptor());
            if (null != inviteeUserId)
            {
                json.put("invitee", Json.obj("user_id", inviteeUserId, "card_id", card.id));
            }
            return json;
        }

        final String id;
        final Card card;
        final Member inviter;
        final String code;
        final long created = System.currentTimeMillis();
        String type;
        String name;
        String address;
        String url;
        String text;
        // The account an "account" invite names, let in when a member accepts it
        String inviteeUserId;
    }

    /**
     * The card-type catalogue the server holds.
     */
    private static final List<Object> TYPES = Json.arr(
        Json.obj("id", "family", "name", "Family", "category", "people", "description", "Where the family is",
            "notifications", Json.obj("items", Json.arr(Json.obj("type", "member_started_sharing", "text", "%s is sharing"),
                Json.obj("type", "member_started_requesting", "text", "%s asks where you are")))),
        Json.obj("id", "team", "name", "Team", "category", "work", "description", "Who is where on the team",
            "notifications", Json.obj("items", Json.arr(Json.obj("type", "member_added", "text", "%s joined")))));

    private static final int MAX_EVENTS = 25;
    private static final Reply UNAUTHORIZED = Reply.error(401, "invalid_token", "no valid access token");
    private static final String CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CoreState _core;
    private final Map<String, Card> _cards = new LinkedHashMap<>();
    private final Map<String, Invite> _codes = new HashMap<>();
    private final Map<String, List<String>> _pushes = new HashMap<>();
    private int _memberCount;
    private int _inviteCount;
    private int _eventCount;
    private long _lastEventTime;
}
