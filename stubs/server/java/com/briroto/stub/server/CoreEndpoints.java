package com.briroto.stub.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the SDK's server API, core area: the API status, accounts (created by
 * account/create, logging in with their id and password through account/login), the confirmation
 * of a phone or e-mail profile, pairing codes (a device logging in with a pairing profile gets the
 * account of the device that confirms its code) and the log upload.
 */
public class CoreEndpoints
{
    public CoreEndpoints(CoreState core)
    {
        _core = core;
    }

    public void register(StubServer server)
    {
        server.keep(this);
        server.get("/v2/status", request -> Reply.ok(Json.obj("status", _status)));
        server.post("/account/create", this::createAccount);
        server.post("/account/login", this::login);
        server.post("/account/confirm", this::confirm);
        server.get("/account/pairing", this::pairingCode);
        server.post("/v2/account/pairing/{code}/confirm", this::confirmPairing);
        server.post("/v2/logs", this::uploadLog);
    }

    //------------------------------------------------------------------------
    // Stub-side (admin) methods
    //------------------------------------------------------------------------
    /**
     * The status the server reports ("ok" while the API is up).
     */
    public void setStatus(String status)
    {
        _status = status;
    }

    /**
     * Disables the app of that API key: its account calls answer "disabled".
     */
    public void disable(String apiKey)
    {
        _disabled.put(apiKey, Boolean.TRUE);
    }

    /**
     * The next count account/create calls with that key fail with HTTP 503.
     */
    public void unavailable(String apiKey, int count)
    {
        _unavailable.put(apiKey, count);
    }

    /**
     * How many account/create calls came with that key.
     */
    public int createCalls(String apiKey)
    {
        return _createCalls.getOrDefault(apiKey, 0);
    }

    /**
     * The logs the account uploaded ({device, time, events, log}), oldest first.
     */
    public List<Map<String, Object>> logs(String accountId)
    {
        return _logs.computeIfAbsent(accountId, id -> new CopyOnWriteArrayList<>());
    }

    //------------------------------------------------------------------------
    // Routes
    //------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private Reply createAccount(Request request)
    {
        String apiKey = request.query("api_key");
        if ((null == apiKey) || apiKey.isEmpty())
        {
            return Reply.error("required_argument", "api_key");
        }
        _createCalls.merge(apiKey, 1, Integer::sum);
        int unavailable = _unavailable.getOrDefault(apiKey, 0);
        if (unavailable > 0)
        {
            _unavailable.put(apiKey, unavailable - 1);
            return Reply.status(503);
        }
        if (_disabled.containsKey(apiKey))
        {
            return Reply.error("disabled", "this app is disabled");
        }

        Object body = request.json();
        Map<String, Object> profile = (body instanceof Map) ? (Map<String, Object>)body : null;
        if ((null != profile) && "pairing".equals(profile.get("type")))
        {
            // The device gets the account that confirmed its code; until then it asks again
            PairingCode pairing = liveCode((String)profile.get("code"));
            if (null == pairing)
            {
                return Reply.error("invalid_argument", "unknown or expired pairing code");
            }
            if (null == pairing.confirmedBy)
            {
                return Reply.result("retry");
            }
            _pairingCodes.remove(pairing.code);
            return Reply.ok(Json.obj("id", pairing.confirmedBy.id, "password", pairing.confirmedBy.password));
        }

        CoreState.Account account = _core.createAccount(apiKey);
        account.profile = profile;
        return Reply.ok(Json.obj("id", account.id, "password", account.password));
    }

    @SuppressWarnings("unchecked")
    private Reply login(Request request)
    {
        if (_disabled.containsKey(request.query("api_key")))
        {
            return Reply.error("disabled", "this app is disabled");
        }
        Object body = request.json();
        if (!(body instanceof Map))
        {
            return Reply.error("invalid_argument", "no credentials");
        }
        Map<String, Object> credentials = (Map<String, Object>)body;
        CoreState.Account account = _core.find((String)credentials.get("id"));
        if ((null == account) || !account.password.equals(credentials.get("password")))
        {
            return Reply.error("access_denied", "unknown account or wrong password");
        }
        return Reply.ok(Json.obj("access_token", _core.issueToken(account, TOKEN_SECONDS), "expires_in", TOKEN_SECONDS));
    }

    /**
     * Checks a phone or e-mail profile before the app logs in with it: the profile must be of the
     * type asked for and carry its address.
     */
    @SuppressWarnings("unchecked")
    private Reply confirm(Request request)
    {
        String type = request.query("type");
        Object body = request.json();
        Map<String, Object> profile = (body instanceof Map) ? (Map<String, Object>)body : null;
        boolean known = "phone".equals(type) || "email".equals(type);
        Object address = (known && (null != profile) && type.equals(profile.get("type"))) ? profile.get(type) : null;
        if (!(address instanceof String) || ((String)address).isEmpty() ||
            ("email".equals(type) != ((String)address).contains("@")))
        {
            return Reply.error("invalid_argument", "not a " + type + " profile");
        }
        return Reply.ok();
    }

    private Reply pairingCode(Request request)
    {
        String apiKey = request.query("api_key");
        if ((null == apiKey) || apiKey.isEmpty())
        {
            return Reply.error("required_argument", "api_key");
        }
        PairingCode pairing = new PairingCode(CoreState.randomText(8), System.currentTimeMillis() + PAIRING_CODE_MS);
        _pairingCodes.put(pairing.code, pairing);
        return Reply.ok(Json.obj("type", "pairing", "code", pairing.code, "expires", pairing.expires));
    }

    private Reply confirmPairing(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return Reply.error(401, "invalid_token", "no valid access token");
        }
        PairingCode pairing = liveCode(request.param("code"));
        if ((null == pairing) || (null != pairing.confirmedBy))
        {
            return Reply.error("invalid_argument", "unknown, expired or used pairing code");
        }
        pairing.confirmedBy = account;
        return Reply.ok();
    }

    @SuppressWarnings("unchecked")
    private Reply uploadLog(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return Reply.error(401, "invalid_token", "no valid access token");
        }
        Object body = request.json();
        if (!(body instanceof Map))
        {
            return Reply.error("invalid_argument", "no log");
        }
        logs(account.id).add((Map<String, Object>)body);
        return Reply.ok();
    }

    private PairingCode liveCode(String code)
    {
        PairingCode pairing = (null == code) ? null : _pairingCodes.get(code);
        return ((null == pairing) || (pairing.expires < System.currentTimeMillis())) ? null : pairing;
    }

    private static class PairingCode
    {
        PairingCode(String code, long expires)
        {
            this.code = code;
            this.expires = expires;
        }

        final String code;
        final long expires;
        CoreState.Account confirmedBy;
    }

    private static final long TOKEN_SECONDS = 3600;
    private static final long PAIRING_CODE_MS = 10 * 60 * 1000;
    private final CoreState _core;
    private volatile String _status = "ok";
    private final Map<String, Boolean> _disabled = new ConcurrentHashMap<>();
    private final Map<String, Integer> _unavailable = new ConcurrentHashMap<>();
    private final Map<String, Integer> _createCalls = new ConcurrentHashMap<>();
    private final Map<String, PairingCode> _pairingCodes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> _logs = new ConcurrentHashMap<>();
}
