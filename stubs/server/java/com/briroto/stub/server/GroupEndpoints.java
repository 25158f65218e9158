package com.briroto.stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the SDK's server API, groups area: the groups an account joins by a group's
 * invite code (users/self/groups), the favorites kept under a version that changes with them,
 * the refresh of a linked account, and who holds a ticket (set_ownership / take_ownership on the
 * tickets area's state). Groups and favorites come in through the stub-side methods an admin
 * tool would call: the client has no call that writes them.
 */
public class GroupEndpoints
{
    public GroupEndpoints(CoreState core, TicketEndpoints tickets)
    {
        _core = core;
        _tickets = tickets;
        // One route answers every invite code; the group codes are this area's
        tickets.answerInvites(this::invite);
    }

    public void register(StubServer server)
    {
        server.keep(this);
        server.get("/v2/users/self/groups", this::groups);
        server.get("/v2/users/self/favorites", this::favorites);
        server.post("/v2/users/self/linked_accounts/{type}/refresh", this::refreshLinkedAccount);
        server.post("/v2/tickets/{id}/set_ownership", request -> ownership(request, true));
        server.post("/v2/tickets/{id}/take_ownership", request -> ownership(request, false));
    }

    // Stub-side (admin) methods

    /**
     * A new group moderated by the account, with its invite code (aspect 2); {id, code}.
     */
    public synchronized Map<String, Object> createGroup(String moderatorId)
    {
        Group group = new Group("g" + (_groups.size() + 1) + CoreState.randomText(6), moderatorId, newCode());
        group.members.add(moderatorId);
        _groups.put(group.id, group);
        _codes.put(group.code, group);
        return Json.obj("id", group.id, "code", group.code);
    }

    /**
     * The account joins the group of that invite code; false for an unknown code.
     */
    public synchronized boolean join(String accountId, String code)
    {
        Group group = _codes.get(code);
        if ((null == group) || (null == _core.find(accountId)))
        {
            return false;
        }
        group.members.add(accountId);
        return true;
    }

    /**
     * Sets the account's favorites (ticket templates {message, duration, destination{name, lat,
     * lng}, invites[{type, subtype, name, address}]}) under a new version; returns the version.
     */
    public synchronized String setFavorites(String accountId, List<Map<String, Object>> favorites)
    {
        CoreState.Account account = _core.find(accountId);
        String version = String.valueOf(++_favoritesVersion);
        _favorites.put(accountId, new ArrayList<>(favorites));
        account.versions.put("favorites", version);
        return version;
    }

    /**
     * The next ownership calls answer HTTP 503, as a server that is briefly unavailable.
     */
    public void failOwnershipCalls(int calls)
    {
        _failOwnership.set(calls);
    }

    /**
     * The answer to invites/{code} for a group's code ({type: "group_invite", group_id,
     * moderator{id, name?}}), or null when the code is not a group's.
     */
    public synchronized Map<String, Object> invite(String code)
    {
        Group group = _codes.get(code);
        if (null == group)
        {
            return null;
        }
        Map<String, Object> moderator = Json.obj("id", group.moderatorId);
        CoreState.Account account = _core.find(group.moderatorId);
        if ((null != account) && (null != account.name))
        {
            moderator.put("name", account.name);
        }
        return Json.obj("type", "group_invite", "group_id", group.id, "moderator", moderator);
    }

    // Routes

    private synchronized Reply groups(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        List<Object> ids = new ArrayList<>();
        for (Group group : _groups.values())
        {
            if (group.members.contains(account.id))
            {
                ids.add(group.id);
            }
        }
        return Reply.ok(Json.obj("groups", ids));
    }

    private synchronized Reply favorites(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        List<Map<String, Object>> favorites = _favorites.get(account.id);
        return Reply.ok(Json.obj("version", account.versions.get("favorites"),
            "data", (null == favorites) ? new ArrayList<>() : favorites));
    }

    /**
     * A type is linked when the account was created with a profile of that type.
     */
    private synchronized Reply refreshLinkedAccount(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        String type = request.param("type");
        if (!LINKED_TYPES.contains(type))
        {
            return Reply.error("invalid_argument", "unknown account type " + type);
        }
        if ((null == account.profile) || !type.equals(account.profile.get("type")))
        {
            return Reply.error("not_linked", type + " is not linked to this account");
        }
        return Reply.ok(Json.obj("account", Json.obj("type", type)));
    }

    /**
     * POST tickets/{id}/set_ownership, body {provider, data}: the ticket goes to the provider;
     * take_ownership gives it back to the account's devices. Either answers the ticket.
     */
    @SuppressWarnings("unchecked")
    private Reply ownership(Request request, boolean set)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return UNAUTHORIZED;
        }
        if (_failOwnership.getAndUpdate(calls -> Math.max(0, calls - 1)) > 0)
        {
            return Reply.error(503, "unavailable", "try again later");
        }
        String id = request.param("id");
        if (!account.id.equals(_tickets.ownerOf(id)))
        {
            return Reply.error("invalid_access", "no such ticket of this account");
        }
        String provider = null;
        if (set)
        {
            Object body = request.json();
            provider = (body instanceof Map) ? (String)((Map<String, Object>)body).get("provider") : null;
            if ((null == provider) || provider.isEmpty())
            {
                return Reply.error("invalid_argument", "provider");
            }
        }
        _tickets.setProvider(id, provider);
        return Reply.ok(_tickets.ticket(id));
    }

    /**
     * A fresh invite code of aspect 2: a number whose two low bits are 2, in base 32 (digits and
     * letters without I, L, O, U), then the number modulo 31 as a check character.
     */
    private String newCode()
    {
        while (true)
        {
            long value = ((1L << 20) + RANDOM.nextInt(1 << 28)) * 4 + 2;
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

    private static class Group
    {
        Group(String id, String moderatorId, String code)
        {
            this.id = id;
            this.moderatorId = moderatorId;
            this.code = code;
        }

        final String id;
        final String moderatorId;
        final String code;
        final Set<String> members = new LinkedHashSet<>();
    }

    private static final Reply UNAUTHORIZED = Reply.error(401, "invalid_token", "no valid access token");
    private static final Set<String> LINKED_TYPES =
        new LinkedHashSet<>(java.util.Arrays.asList("facebook", "twitter", "evernote", "google", "phone", "email"));
    private static final String CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CoreState _core;
    private final TicketEndpoints _tickets;
    private final java.util.concurrent.atomic.AtomicInteger _failOwnership = new java.util.concurrent.atomic.AtomicInteger();
    private final Map<String, Group> _groups = new LinkedHashMap<>();
    private final Map<String, Group> _codes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> _favorites = new HashMap<>();
    private long _favoritesVersion;
}
