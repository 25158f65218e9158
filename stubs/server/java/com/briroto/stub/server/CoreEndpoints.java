package com.briroto.stub.server;

import java.util.Map;

/**
 * The core API's status and account endpoints: accounts are created by account/create and log in
 * with their id and password through account/login.
 */
public class CoreEndpoints
{
    public CoreEndpoints(CoreState core)
    {
        _core = core;
    }

    public void register(StubServer server)
    {
        server.get("/v2/status", request -> Reply.ok(Json.obj("status", "ok")));
        server.post("/account/create", this::createAccount);
        server.post("/account/login", this::login);
    }

    @SuppressWarnings("unchecked")
    private Reply createAccount(Request request)
    {
        String apiKey = request.query("api_key");
        if ((null == apiKey) || apiKey.isEmpty())
        {
            return Reply.error("required_argument", "api_key");
        }
        CoreState.Account account = _core.createAccount(apiKey);
        Object profile = request.body().isEmpty() ? null : request.json();
        if (profile instanceof Map)
        {
            account.profile = (Map<String, Object>)profile;
        }
        return Reply.ok(Json.obj("id", account.id, "password", account.password));
    }

    @SuppressWarnings("unchecked")
    private Reply login(Request request)
    {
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

    private static final long TOKEN_SECONDS = 3600;
    private final CoreState _core;
}
