package com.briroto.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A stand-in for the SDK's server API, tickets area: the tickets an account shares and their
 * invites, the location requests it makes, what another account reads by an invite's code
 * (counted as a view), and the history and invite views an account syncs. Times are the
 * server's clock in ms; a ticket's track is its owner's uploaded fixes (CoreState locations)
 * within the ticket's time.
 */
public class TicketEndpoints
{
    public TicketEndpoints(CoreState core)
    {
        _core = core;
    }

    /**
     * Adds the routes and keeps this on the server (server.area(TicketEndpoints.class)); returns
     * this, for the areas that use the tickets (EnRoute's shareTicket).
     */
    public TicketEndpoints register(StubServer server)
    {
        server.keep(this);
        server.post("/v2/users/self/create_ticket", this::createTicket);
        server.post("/v2/tickets/{id}/create_invite", this::createInvite);
        server.post("/v2/users/self/create_request", this::createRequest);
        server.post("/v2/tickets/{id}/update", this::update);
        server.post("/v2/tickets/{id}/expire", this::expire);
        server.post("/v2/tickets/{id}/delete", this::delete);
        server.get("/v2/users/self/tickets", this::userTickets);
        server.get("/v2/users/self/invites", this::userInvites);
        server.get("/v2/invites/{code}", request -> openInvite(request, false));
        server.get("/v2/invites/{code}/properties", request -> openInvite(request, true));
        server.get("/v2/invites/{code}/snapshot", this::snapshot);
        return this;
    }

    //------------------------------------------------------------------------
    // For the other areas' endpoints and the tests (the server's state, read and changed in place)
    //------------------------------------------------------------------------

    /**
     * The ticket as users/self/tickets answers it (properties, invites and viewers), or null
     * when there is none or it was deleted.
     */
    public synchronized Map<String, Object> ticket(String id)
    {
        Ticket ticket = _tickets.get(id);
        return (null == ticket) ? null : ticketJson(ticket, true, true, true);
    }

    /**
     * The id of the account that owns the ticket, or null.
     */
    public synchronized String ownerOf(String ticketId)
    {
        Ticket ticket = _tickets.get(ticketId);
        return (null == ticket) ? null : ticket.owner.id;
    }

    /**
     * The provider that holds the ticket (set_ownership), or null.
     */
    public synchronized String providerOf(String ticketId)
    {
        Ticket ticket = _tickets.get(ticketId);
        return (null == ticket) ? null : ticket.provider;
    }

    /**
     * Shares a ticket of the account made on the server: of the given length, with the
     * destination ({lat, lng, name} or null), one invite per address (e-mail when it has an '@',
     * else SMS) or a link invite when there is none. Returns {"ticket_id", "invite_code",
     * "invite_url"} of the first invite, or null for an unknown account.
     */
    public synchronized Map<String, Object> shareTicket(String accountId, long durationMs, Map<String, Object> destination,
        List<String> recipientAddresses)
    {
        CoreState.Account account = _core.find(accountId);
        if ((null == account) || (durationMs <= 0))
        {
            return null;
        }
        Ticket ticket = newTicket(account, durationMs);
        if (null != destination)
        {
            setProperty(ticket, 0L, "destination", destination);
        }
        List<Map<String, Object>> recipients = new ArrayList<>();
        for (String address : (null == recipientAddresses) ? new ArrayList<String>() : recipientAddresses)
        {
            recipients.add(Json.obj("type", (address.indexOf('@') > 0) ? "email" : "sms", "address", address));
        }
        if (recipients.isEmpty())
        {
            recipients.add(Json.obj("type", "link"));
        }
        Invite first = null;
        for (Map<String, Object> recipient : recipients)
        {
            Invite invite = newInvite(account, ticket, recipient);
            first = (null == first) ? invite : first;
        }
        return Json.obj("ticket_id", ticket.id, "invite_code", first.code, "invite_url", url(first.code));
    }

    /**
     * Ends the account's ticket now, if it is still active.
     */
    public synchronized void endTicket(String accountId, String ticketId)
    {
        Ticket ticket = _tickets.get(ticketId);
        if ((null != ticket) && ticket.owner.id.equals(accountId) && ticket.isActive(now()))
        {
            ticket.end = now();
        }
    }

    /**
     * (G2) Answers invites/{code} for the codes no invite of this area has: the reply payload,
     * or null for a code that leads nowhere.
     */
    public synchronized void answerInvites(java.util.function.Function<String, Map<String, Object>> other)
    {
        _otherInvites = other;
    }

    /**
     * (G2) Hands the ticket to a provider, or back to its account with null: while a provider
     * holds it the ticket is a sibling (of every device) with the property app {id: provider}.
     */
    public synchronized boolean setProvider(String ticketId, String provider)
    {
        Ticket ticket = _tickets.get(ticketId);
        if (null == ticket)
        {
            return false;
        }
        ticket.provider = provider;
        setProperty(ticket, 0L, "app", (null == provider) ? null : Json.obj("id", provider));
        return true;
    }

    //------------------------------------------------------------------------
    // Sharing
    //------------------------------------------------------------------------

    /**
     * POST users/self/create_ticket?properties=true&duration=MS[&source=S] → the ticket.
     */
    private synchronized Reply createTicket(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        long duration = number(request.query("duration"));
        if (duration <= 0)
        {
            return Reply.error("invalid_argument", "duration");
        }
        Ticket ticket = newTicket(account, duration);
        return Reply.ok(ticketJson(ticket, "true".equals(request.query("properties")), false, false));
    }

    /**
     * POST tickets/{id}/create_invite, body {type, subtype, name, address, message, reference,
     * brand, create_only, request} → the invite {id: code, url, text, status, created, ticket_id}.
     */
    private synchronized Reply createInvite(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        Ticket ticket = ownTicket(account, request.param("id"));
        Map<String, Object> body = object(request.json());
        if (null == ticket)
        {
            return Reply.error("invalid_access", "no such ticket of this account");
        }
        if (!ticket.isActive(now()))
        {
            return Reply.error("incorrect_state", "the ticket has ended");
        }
        if ((null == body) || (null == body.get("type")))
        {
            return Reply.error("invalid_argument", "type");
        }
        return Reply.ok(createdJson(newInvite(account, ticket, body)));
    }

    /**
     * POST users/self/create_request, the body as create_invite's with "request" the ticket
     * asked for → the invite of the request.
     */
    private synchronized Reply createRequest(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        Map<String, Object> body = object(request.json());
        if ((null == body) || (null == body.get("type")) || !(body.get("request") instanceof Map))
        {
            return Reply.error("invalid_argument", "type and request");
        }
        return Reply.ok(createdJson(newInvite(account, null, body)));
    }

    /**
     * POST tickets/{id}/update, body {duration?, properties: [{pid, n, v}]} (a null v removes
     * the property).
     */
    @SuppressWarnings("unchecked")
    private synchronized Reply update(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        Ticket ticket = ownTicket(account, request.param("id"));
        Map<String, Object> body = object(request.json());
        if ((null == ticket) || (null == body))
        {
            return Reply.error("invalid_access", "no such ticket of this account");
        }
        if (body.get("duration") instanceof Long)
        {
            ticket.end = ticket.start + (Long)body.get("duration");
        }
        if (body.get("properties") instanceof List)
        {
            for (Object item : (List<Object>)body.get("properties"))
            {
                Map<String, Object> row = object(item);
                if ((null != row) && (row.get("n") instanceof String))
                {
                    setProperty(ticket, (row.get("pid") instanceof Long) ? (Long)row.get("pid") : 0L, (String)row.get("n"), row.get("v"));
                }
            }
        }
        return Reply.ok();
    }

    /**
     * POST tickets/{id}/expire → {end_time}, or the error incorrect_state when it has ended.
     */
    private synchronized Reply expire(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        Ticket ticket = ownTicket(account, request.param("id"));
        if (null == ticket)
        {
            return Reply.error("invalid_access", "no such ticket of this account");
        }
        long now = now();
        if (!ticket.isActive(now))
        {
            return Reply.error("incorrect_state", "the ticket has ended");
        }
        ticket.end = now;
        return Reply.ok(Json.obj("end_time", now));
    }

    /**
     * POST tickets/{id}/delete: the ticket and its invites are gone.
     */
    private synchronized Reply delete(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        Ticket ticket = ownTicket(account, request.param("id"));
        if (null == ticket)
        {
            return Reply.error("invalid_access", "no such ticket of this account");
        }
        _tickets.remove(ticket.id);
        for (Invite invite : ticket.invites)
        {
            _invites.remove(invite.code);
        }
        return Reply.ok();
    }

    //------------------------------------------------------------------------
    // Sync
    //------------------------------------------------------------------------

    /**
     * GET users/self/tickets[?invites=true&properties=true[&viewers=true]][&state=active]
     * [&siblings=true][&min_end_time=T] → {tickets: [ticket]}, the newest first. The server
     * knows no devices, so no ticket is a sibling.
     */
    private synchronized Reply userTickets(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        long now = now();
        boolean activeOnly = "active".equals(request.query("state"));
        long minEndTime = number(request.query("min_end_time"));
        List<Object> list = new ArrayList<>();
        for (Ticket ticket : _tickets.values())
        {
            if ((ticket.owner == account) && (ticket.end >= minEndTime) && (!activeOnly || ticket.isActive(now)))
            {
                list.add(0, ticketJson(ticket, "true".equals(request.query("properties")), "true".equals(request.query("invites")),
                    "true".equals(request.query("viewers"))));
            }
        }
        return Reply.ok(Json.obj("tickets", list));
    }

    /**
     * GET users/self/invites?only_views=true&since=T[&expired=true][&siblings=true]
     * [&viewers=true] → {last_refresh, invites: [{id, ticket_id, status, viewers, viewing,
     * last_view, viewer_users?, viewing_users?}]}: the invites of my tickets that changed since T
     * (those of ended tickets only with expired).
     */
    private synchronized Reply userInvites(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        long now = now();
        long since = number(request.query("since"));
        boolean expired = "true".equals(request.query("expired"));
        List<Object> list = new ArrayList<>();
        for (Invite invite : _invites.values())
        {
            Ticket ticket = invite.ticket;
            if ((null != ticket) && (ticket.owner == account) && (invite.changed >= since) && (expired || ticket.isActive(now)))
            {
                Map<String, Object> json = Json.obj("id", invite.code, "ticket_id", ticket.id, "status", invite.status);
                putViews(json, invite, now, "true".equals(request.query("viewers")));
                list.add(json);
            }
        }
        return Reply.ok(Json.obj("last_refresh", now, "invites", list));
    }

    //------------------------------------------------------------------------
    // Reading by code
    //------------------------------------------------------------------------

    /**
     * GET invites/{code}[/properties][?limit=0][&full_trail=true]: a ticket invite
     * {type: "ticket_invite", reference, user, ticket, track, request} or a request
     * {type: "ticket_request", user, ticket: the ticket asked for, reference}; error invite_code
     * for a code that leads nowhere. Opening a ticket invite of another account counts a view;
     * with /properties it is not counted and the track is left out. The ticket carries the
     * opened invite only, or all of them with limit=0.
     */
    private synchronized Reply openInvite(Request request, boolean propertiesOnly)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorized();
        }
        Invite invite = _invites.get(request.param("code").toUpperCase());
        if (null == invite)
        {
            // A code of another kind (a group's) is answered by the area that made it
            Map<String, Object> other = (null == _otherInvites) ? null : _otherInvites.apply(request.param("code").toUpperCase());
            return (null != other) ? Reply.ok(other) : Reply.error("invite_code", "no invite has this code");
        }
        Map<String, Object> user = Json.obj("id", invite.owner.id);
        putIfSet(user, "name", invite.owner.name);
        putIfSet(user, "avatar", invite.owner.avatar);
        if (null == invite.ticket)
        {
            return Reply.ok(Json.obj("type", "ticket_request", "user", user, "ticket", invite.body.get("request"),
                "reference", reference(invite)));
        }

        long now = now();
        Ticket ticket = invite.ticket;
        if (!propertiesOnly && (account != invite.owner))
        {
            invite.views.put(account.id, now);
            invite.changed = now;
        }
        Map<String, Object> json = ticketJson(ticket, true, false, false);
        if (account != ticket.owner)
        {
            // Sibling tells my own tickets apart; another account's ticket is not one
            json.remove("sibling");
        }
        List<Object> invites = new ArrayList<>();
        for (Invite each : ticket.invites)
        {
            if ((each == invite) || "0".equals(request.query("limit")))
            {
                invites.add(inviteJson(each, now, false));
            }
        }
        json.put("invites", Json.obj("list", invites));

        Map<String, Object> reply = Json.obj("type", "ticket_invite", "reference", reference(invite), "user", user, "ticket", json);
        if (!propertiesOnly)
        {
            List<Object> track = new ArrayList<>();
            for (Map<String, Object> fix : ticket.owner.locations)
            {
                long time = (fix.get("time") instanceof Long) ? (Long)fix.get("time") : 0;
                if ((time >= ticket.start) && (time <= Math.min(ticket.end, now)))
                {
                    track.add(new LinkedHashMap<>(fix));
                }
            }
            reply.put("track", track);
        }
        if (invite.body.get("request") instanceof Map)
        {
            reply.put("request", invite.body.get("request"));
        }
        return Reply.ok(reply);
    }

    /**
     * GET invites/{code}/snapshot?style=JSON[&marker=JSON]: the picture of the shared location.
     * The server's map renderer cannot be had here, so every snapshot is the same placeholder, a
     * small PNG of one solid disc drawn on the spot.
     */
    private synchronized Reply snapshot(Request request) throws Exception
    {
        if (null == _core.accountOf(request))
        {
            return unauthorized();
        }
        Invite invite = _invites.get(request.param("code").toUpperCase());
        if ((null == invite) || (null == invite.ticket))
        {
            return Reply.error(404, "invite_code", "no ticket invite has this code");
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillOval(8, 8, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }

    //------------------------------------------------------------------------
    // State
    //------------------------------------------------------------------------

    private static class Ticket
    {
        String id;
        CoreState.Account owner;
        // (G2) The provider the ticket is handed to, or null
        String provider;
        long start;
        long end;
        // By "pid/n": {t, pid, n, v}
        final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
        final List<Invite> invites = new ArrayList<>();

        boolean isActive(long now)
        {
            return end > now;
        }
    }

    private static class Invite
    {
        String code;
        // The ticket it leads to; null for a location request
        Ticket ticket;
        // Who shares the ticket or asks for a location
        CoreState.Account owner;
        // As posted: the recipient, message, reference, create_only and the request
        Map<String, Object> body;
        String status;
        long created;
        // The last time it was made or viewed, for users/self/invites?since=
        long changed;
        // The accounts that opened it, and when they last did
        final Map<String, Long> views = new LinkedHashMap<>();
    }

    private Ticket newTicket(CoreState.Account owner, long duration)
    {
        Ticket ticket = new Ticket();
        ticket.id = "t" + (_tickets.size() + 1) + CoreState.randomText(6);
        ticket.owner = owner;
        ticket.start = now();
        ticket.end = ticket.start + duration;
        _tickets.put(ticket.id, ticket);
        return ticket;
    }

    /**
     * A new invite with a fresh code. The server delivers invites to accounts, e-mail addresses
     * and phones (sent); the app or nobody delivers the others, and those asked to be created
     * only (created).
     */
    private Invite newInvite(CoreState.Account owner, Ticket ticket, Map<String, Object> body)
    {
        Invite invite = new Invite();
        invite.code = newCode(1);
        invite.ticket = ticket;
        invite.owner = owner;
        invite.body = body;
        boolean delivered = SERVER_DELIVERED.contains(String.valueOf(body.get("type"))) && !Boolean.TRUE.equals(body.get("create_only"));
        invite.status = delivered ? "sent" : "created";
        invite.created = now();
        invite.changed = invite.created;
        _invites.put(invite.code, invite);
        if (null != ticket)
        {
            ticket.invites.add(invite);
        }
        return invite;
    }

    /**
     * An invite code: the number (serial << 2) | aspect in base 32 (0-9, A-Z without I, L, O,
     * U), then the check character of the number modulo 31.
     */
    private String newCode(int aspect)
    {
        while (true)
        {
            long value = (((1L << 20) + (RANDOM.nextLong() & ((1L << 36) - 1))) << 2) | aspect;
            StringBuilder code = new StringBuilder();
            for (long v = value; v > 0; v >>= 5)
            {
                code.insert(0, ALPHABET.charAt((int)(v & 31)));
            }
            code.append(ALPHABET.charAt((int)(value % 31)));
            if (!_invites.containsKey(code.toString()))
            {
                return code.toString();
            }
        }
    }

    private Ticket ownTicket(CoreState.Account account, String id)
    {
        Ticket ticket = _tickets.get(id);
        return ((null != ticket) && (ticket.owner == account)) ? ticket : null;
    }

    private void setProperty(Ticket ticket, long pid, String name, Object value)
    {
        String key = pid + "/" + name;
        if (null == value)
        {
            ticket.properties.remove(key);
        }
        else
        {
            ticket.properties.put(key, Json.obj("t", now(), "pid", pid, "n", name, "v", value));
        }
    }

    //------------------------------------------------------------------------
    // Replies
    //------------------------------------------------------------------------

    /**
     * {id, sibling, start_time, end_time, properties?: [{t, pid, n, v}], invites?: {list: [..]}}
     */
    private Map<String, Object> ticketJson(Ticket ticket, boolean properties, boolean invites, boolean viewers)
    {
        Map<String, Object> json = Json.obj("id", ticket.id, "sibling", null != ticket.provider, "start_time", ticket.start, "end_time", ticket.end);
        if (properties)
        {
            json.put("properties", new ArrayList<Object>(ticket.properties.values()));
        }
        if (invites)
        {
            List<Object> list = new ArrayList<>();
            long now = now();
            for (Invite invite : ticket.invites)
            {
                list.add(inviteJson(invite, now, viewers));
            }
            json.put("invites", Json.obj("list", list));
        }
        return json;
    }

    /**
     * {id: code, url, text, status, created, last_view, viewers, viewing, reference?,
     * recipient {type, subtype, name, address}, viewer_users?, viewing_users?, reply?}
     */
    private Map<String, Object> inviteJson(Invite invite, long now, boolean viewers)
    {
        Map<String, Object> json = Json.obj("id", invite.code, "url", url(invite.code), "text", text(invite), "status", invite.status,
            "created", invite.created);
        putViews(json, invite, now, viewers);
        putIfSet(json, "reference", reference(invite));
        Map<String, Object> recipient = new LinkedHashMap<>();
        for (String key : new String[] {"type", "subtype", "name", "address"})
        {
            putIfSet(recipient, key, invite.body.get(key));
        }
        json.put("recipient", recipient);
        if (invite.body.get("request") instanceof Map)
        {
            json.put("reply", invite.body.get("request"));
        }
        return json;
    }

    /**
     * last_view, viewers (accounts that opened it), viewing (those of the last 5 minutes while
     * the ticket is active) and, when asked, who: {all: [{user_id, last_viewed}]}.
     */
    private void putViews(Map<String, Object> json, Invite invite, long now, boolean viewers)
    {
        List<Object> all = new ArrayList<>();
        List<Object> viewing = new ArrayList<>();
        long lastView = 0;
        for (Map.Entry<String, Long> view : invite.views.entrySet())
        {
            Map<String, Object> viewer = Json.obj("user_id", view.getKey(), "last_viewed", view.getValue());
            all.add(viewer);
            if (invite.ticket.isActive(now) && (now - view.getValue() < VIEWING_MS))
            {
                viewing.add(viewer);
            }
            lastView = Math.max(lastView, view.getValue());
        }
        json.put("last_view", lastView);
        json.put("viewers", (long)all.size());
        json.put("viewing", (long)viewing.size());
        if (viewers)
        {
            json.put("viewer_users", Json.obj("all", all));
            json.put("viewing_users", Json.obj("all", viewing));
        }
    }

    private static Map<String, Object> createdJson(Invite invite)
    {
        Map<String, Object> json = Json.obj("id", invite.code, "url", url(invite.code), "text", text(invite), "status", invite.status,
            "created", invite.created);
        if (null != invite.ticket)
        {
            json.put("ticket_id", invite.ticket.id);
        }
        return json;
    }

    /**
     * The link of a code on the SDK's default link host.
     */
    private static String url(String code)
    {
        return "https://briroto.me/" + code;
    }

    private static String text(Invite invite)
    {
        Object message = invite.body.get("message");
        return ((message instanceof String) ? message + " " : "") + url(invite.code);
    }

    private static String reference(Invite invite)
    {
        Object reference = invite.body.get("reference");
        return (reference instanceof String) ? (String)reference : null;
    }

    private static void putIfSet(Map<String, Object> json, String key, Object value)
    {
        if (null != value)
        {
            json.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value)
    {
        return (value instanceof Map) ? (Map<String, Object>)value : null;
    }

    private static long number(String text)
    {
        try
        {
            return (null == text) ? 0 : Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static Reply unauthorized()
    {
        return Reply.error(401, "invalid_token", "no valid access token");
    }

    private static long now()
    {
        return System.currentTimeMillis();
    }

    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final List<String> SERVER_DELIVERED = List.of("account", "email", "sms");
    private static final long VIEWING_MS = 300000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CoreState _core;
    private final Map<String, Ticket> _tickets = new LinkedHashMap<>();
    private final Map<String, Invite> _invites = new HashMap<>();
    private java.util.function.Function<String, Map<String, Object>> _otherInvites;
}
