package com.briroto.stub.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the SDK's server API, users area: a user's profile (the nickname and avatar
 * URL users/self/update set, kept on the CoreState account), the device tokens push goes to, the
 * echo of a push, the settings the server keeps for an app, and the images it serves.
 */
public class UserEndpoints
{
    public UserEndpoints(CoreState core)
    {
        _core = core;
    }

    public void register(StubServer server)
    {
        _server = server;
        server.keep(this);
        server.get("/v2/users/self", this::self);
        server.post("/v2/users/self/update", this::update);
        server.post("/v2/users/self/register_device", this::registerDevice);
        server.post("/v2/users/self/unregister_device", this::unregisterDevice);
        server.post("/v2/users/self/echo", this::echo);
        server.get("/v2/users/self/config", this::config);
        server.get("/v2/users/{id}", this::user);
        server.get("/v2/images/{id}", this::image);
    }

    //------------------------------------------------------------------------
    // Stub-side (admin) methods
    //------------------------------------------------------------------------
    /**
     * The device tokens of the account by push provider ("google", "amazon").
     */
    public Map<String, String> devices(String accountId)
    {
        return _devices.computeIfAbsent(accountId, id -> new ConcurrentHashMap<>());
    }

    /**
     * The data the account echoed, oldest first.
     */
    public List<String> echoes(String accountId)
    {
        return _echoes.computeIfAbsent(accountId, id -> new CopyOnWriteArrayList<>());
    }

    /**
     * The settings the server keeps for the app of that API key (users/self/config), to change.
     */
    public Map<String, Object> settings(String apiKey)
    {
        return _settings.computeIfAbsent(apiKey, key -> new ConcurrentHashMap<>());
    }

    /**
     * Keeps a PNG image and answers the URL it is served at.
     */
    public String putImage(byte[] png)
    {
        String id = "i" + (_images.size() + 1);
        _images.put(id, png);
        return "https://" + _server.host() + "/v2/images/" + id;
    }

    //------------------------------------------------------------------------
    // Endpoints
    //------------------------------------------------------------------------
    /**
     * GET users/self[?fields=versions]: the profile of the caller.
     */
    private Reply self(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorised();
        }
        Map<String, Object> profile = profile(account);
        profile.put("account_created", account.created);
        if ("versions".equals(request.query("fields")))
        {
            profile.put("versions", account.versions);
        }
        return Reply.ok(profile);
    }

    /**
     * GET users/{id}: another user's profile.
     */
    private Reply user(Request request)
    {
        if (null == _core.accountOf(request))
        {
            return unauthorised();
        }
        CoreState.Account account = _core.find(request.param("id"));
        return (null == account) ? Reply.error("not_found", "no such user") : Reply.ok(profile(account));
    }

    /**
     * POST users/self/update?name=N[&old_name=O][&reason=R] or ?avatar=URL: a name parameter, even
     * empty, sets the nickname; an avatar parameter sets the avatar URL.
     */
    private Reply update(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorised();
        }
        String name = request.query("name");
        String avatar = request.query("avatar");
        if ((null == name) && (null == avatar))
        {
            return Reply.error("required_argument", "name or avatar");
        }
        if (null != name)
        {
            account.name = name.isEmpty() ? null : name;
        }
        if (null != avatar)
        {
            account.avatar = avatar.isEmpty() ? null : avatar;
        }
        return Reply.ok();
    }

    /**
     * POST users/self/register_device?provider=P&auth_id=TOKEN.
     */
    private Reply registerDevice(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorised();
        }
        String provider = request.query("provider");
        String token = request.query("auth_id");
        if (isEmpty(provider) || isEmpty(token))
        {
            return Reply.error("required_argument", "provider and auth_id");
        }
        devices(account.id).put(provider, token);
        return Reply.ok();
    }

    /**
     * POST users/self/unregister_device?provider=P.
     */
    private Reply unregisterDevice(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorised();
        }
        String provider = request.query("provider");
        if (isEmpty(provider))
        {
            return Reply.error("required_argument", "provider");
        }
        devices(account.id).remove(provider);
        return Reply.ok();
    }

    /**
     * POST users/self/echo, body {"data": D}: the device answers a push.
     */
    @SuppressWarnings("unchecked")
    private Reply echo(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return unauthorised();
        }
        Object body = request.json();
        Object data = (body instanceof Map) ? ((Map<String, Object>)body).get("data") : null;
        if (!(data instanceof String))
        {
            return Reply.error("required_argument", "data");
        }
        echoes(account.id).add((String)data);
        return Reply.ok();
    }

    /**
     * GET users/self/config: the settings kept for the caller's app.
     */
    private Reply config(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        return (null == account) ? unauthorised() : Reply.ok(settings(account.apiKey));
    }

    /**
     * GET images/{id}: the bytes of an image (public, as avatars are).
     */
    private Reply image(Request request)
    {
        byte[] png = _images.get(request.param("id"));
        return (null == png) ? Reply.error(404, "not_found", "no such image") : Reply.bytes("image/png", png);
    }

    private static Map<String, Object> profile(CoreState.Account account)
    {
        Map<String, Object> profile = Json.obj();
        if (null != account.name)
        {
            profile.put("name", account.name);
        }
        if (null != account.avatar)
        {
            profile.put("avatar", account.avatar);
        }
        return profile;
    }

    private static Reply unauthorised()
    {
        return Reply.error(401, "invalid_token", "no valid access token");
    }

    private static boolean isEmpty(String s)
    {
        return (null == s) || s.isEmpty();
    }

    private final CoreState _core;
    private StubServer _server;
    // Tests reach these through the admin methods while the server runs
    private final Map<String, Map<String, String>> _devices = new ConcurrentHashMap<>();
    private final Map<String, List<String>> _echoes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> _settings = new ConcurrentHashMap<>();
    private final Map<String, byte[]> _images = new ConcurrentHashMap<>();
}
