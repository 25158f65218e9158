package com.briroto.stub.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the EnRoute server API (area EnRoute), under /api/v1/: agent login with access tokens, the batch
 * of calls, the organisation, agents, tasks, operations, sessions, feedback and logs. The state is
 * kept in memory per instance, starting from a data file; an agent's core account is a CoreState
 * account and the ticket of started work a TicketEndpoints ticket of that account.
 */
public class EnRouteEndpoints
{
    /**
     * Loads the data file: {"orgs": [org profile + "agents": [agent + "tasks", "sessions"]]}.
     */
    public EnRouteEndpoints(CoreState core, TicketEndpoints tickets, String dataFile) throws IOException
    {
        _core = core;
        _tickets = tickets;
        _dataFile = dataFile;
        load("");
    }

    /**
     * Adds the data file's organisations again, as new ones whose usernames end in the suffix
     * (a test's own agents, tasks and sessions).
     */
    public synchronized void load(String suffix) throws IOException
    {
        Map<String, Object> data = map(Json.parse(new String(Files.readAllBytes(Paths.get(_dataFile)),
                StandardCharsets.UTF_8)));
        for (Object orgData : list(data.get("orgs")))
        {
            loadOrg(map(orgData), suffix);
        }
    }

    /**
     * The data file named by the property briroto.stub.enroute.data (default
     * stubs/server/enroute.json).
     */
    public EnRouteEndpoints(CoreState core, TicketEndpoints tickets) throws IOException
    {
        this(core, tickets, System.getProperty("briroto.stub.enroute.data", "stubs/server/enroute.json"));
    }

    /**
     * What logs/submit brought to the agent's organisation, oldest first (a copy).
     */
    public synchronized List<Object> logs(String username)
    {
        return new ArrayList<>(findAgentByUsername(username).org.logs);
    }

    /**
     * Adds every route to the server, whose host becomes each organisation's core API server.
     */
    public EnRouteEndpoints register(StubServer server)
    {
        _server = server;
        server.keep(this);
        server.post(PREFIX + "batch", this::batch);
        for (Route route : _routes)
        {
            server.route(route.method, PREFIX + route.pattern, this::direct);
        }
        return this;
    }

    ////
    // Requests
    ////

    private static final String PREFIX = "/api/v1/";

    private interface Handler
    {
        Map<String, Object> handle(Call call) throws Exception;
    }

    /**
     * One call, sent alone or as an entry of a batch; agent is null for an open route.
     */
    private static class Call
    {
        Agent agent;
        Map<String, String> params = new HashMap<>();
        Map<String, String> query = new HashMap<>();
        Object body;
        String text;

        String query(String name, String fallback)
        {
            String value = query.get(name);
            return (null == value) ? fallback : value;
        }

        boolean flag(String name)
        {
            return "true".equals(query.get(name));
        }
    }

    /**
     * A failure answer, thrown from anywhere in a handler.
     */
    private static class Failure extends RuntimeException
    {
        Failure(String error)
        {
            super(error);
        }
    }

    private static class Route
    {
        Route(String method, String pattern, boolean open, Handler handler)
        {
            this.method = method;
            this.pattern = pattern;
            this.segments = pattern.split("/", -1);
            this.open = open;
            this.handler = handler;
        }

        Map<String, String> match(String[] path)
        {
            if (path.length != segments.length)
            {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++)
            {
                if (segments[i].startsWith("{"))
                {
                    params.put(segments[i].substring(1, segments[i].length() - 1), decode(path[i]));
                }
                else if (!segments[i].equals(path[i]))
                {
                    return null;
                }
            }
            return params;
        }

        final String method;
        final String pattern;
        final String[] segments;
        final boolean open;
        final Handler handler;
    }

    private final List<Route> _routes = new ArrayList<>(Arrays.asList(
            new Route("POST", "account/login", true, this::login),
            new Route("GET", "account/logout", false, this::logout),
            new Route("GET", "org/{org}", false, this::orgProfile),
            new Route("GET", "org/{org}/agents", false, this::orgAgents),
            new Route("POST", "org/{org}/create_agent", false, this::createAgent),
            new Route("GET", "org/{org}/sessions", false, this::orgSessions),
            new Route("GET", "agent/{agent}", false, this::agentProfile),
            new Route("GET", "agent/{agent}/remove", false, this::removeAgent),
            new Route("POST", "agent/{agent}/profile_update", false, this::updateAgentName),
            new Route("POST", "agent/{agent}/link_account", false, this::updateAgentPassword),
            new Route("POST", "agent/{agent}/update_avatar", false, this::updateAgentAvatar),
            new Route("POST", "agent/{agent}/set_roles", false, this::setAgentRoles),
            new Route("POST", "agent/{agent}/update", false, this::updateAgent),
            new Route("GET", "agent/{agent}/tasks", false, this::agentTasks),
            new Route("GET", "agent/{agent}/sessions", false, this::agentSessions),
            new Route("POST", "feedback/agents/submit", false, this::submitFeedback),
            new Route("POST", "logs/submit", false, this::submitLogs),
            new Route("GET", "task/{task}/start", false, this::startTask),
            new Route("GET", "operation/{operation}/complete", false, this::completeOperation),
            new Route("GET", "operation/{operation}/phase_changed", false, this::changePhase),
            new Route("GET", "session/{session}/start", false, this::startSession),
            new Route("GET", "session/{session}/complete", false, this::completeSession),
            new Route("POST", "session/{session}/update", false, this::updateSession)));

    /**
     * A call sent alone: the envelope is the whole answer, HTTP 200 for any result.
     */
    private synchronized Reply direct(Request request)
    {
        Object body;
        try
        {
            body = request.json();
        }
        catch (IllegalArgumentException e)
        {
            // Not JSON, such as an avatar's bytes
            body = null;
        }
        String path = request.path().substring(PREFIX.length());
        Object[] answer = dispatch(request.method(), path, request.rawQuery(), body, request.body(),
                bearer(request));
        return Reply.json((Integer)answer[0], answer[1]);
    }

    /**
     * POST batch: [{"method", "url": "api/v1/…", "body"?}, …] runs each entry as the same agent and
     * answers {"result": "ok", "body": [{"code", "body": envelope}, …]} in the entries' order. An
     * expired or unknown token fails the whole batch.
     */
    private synchronized Reply batch(Request request)
    {
        String token = bearer(request);
        if (null == agentOf(token))
        {
            return Reply.json(200, failure("invalid_token"));
        }
        Object entries;
        try
        {
            entries = request.json();
        }
        catch (IllegalArgumentException e)
        {
            entries = null;
        }
        if (!(entries instanceof List))
        {
            return Reply.json(200, failure("invalid_request"));
        }
        List<Object> results = new ArrayList<>();
        for (Object item : (List<?>)entries)
        {
            if (!(item instanceof Map) || !(((Map<?, ?>)item).get("url") instanceof String))
            {
                results.add(Json.obj("code", 400, "body", failure("invalid_request")));
                continue;
            }
            Map<String, Object> entry = map(item);
            String url = (String)entry.get("url");
            int mark = url.indexOf('?');
            String path = (mark < 0) ? url : url.substring(0, mark);
            path = path.startsWith("/") ? path.substring(1) : path;
            path = path.startsWith("api/v1/") ? path.substring("api/v1/".length()) : path;
            Object[] answer = dispatch(String.valueOf(entry.get("method")), path,
                    (mark < 0) ? null : url.substring(mark + 1), entry.get("body"), null, token);
            results.add(Json.obj("code", answer[0], "body", answer[1]));
        }
        return Reply.json(200, ok(results));
    }

    /**
     * Runs one call: {HTTP status, envelope}.
     */
    private Object[] dispatch(String method, String path, String rawQuery, Object body, String text, String token)
    {
        String[] segments = path.split("/", -1);
        boolean pathFound = false;
        for (Route route : _routes)
        {
            Map<String, String> params = route.match(segments);
            if (null == params)
            {
                continue;
            }
            pathFound = true;
            if (!route.method.equalsIgnoreCase(method))
            {
                continue;
            }
            Call call = new Call();
            call.params = params;
            call.query = parseQuery(rawQuery);
            call.body = body;
            call.text = text;
            call.agent = agentOf(token);
            if (!route.open && (null == call.agent))
            {
                return new Object[] { 200, failure("invalid_token") };
            }
            try
            {
                return new Object[] { 200, route.handler.handle(call) };
            }
            catch (Failure e)
            {
                return new Object[] { 200, failure(e.getMessage()) };
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return new Object[] { 500, failure("server_error") };
            }
        }
        return pathFound ? new Object[] { 405, failure("method_not_allowed") }
                : new Object[] { 404, failure("not_found") };
    }

    private static Map<String, Object> ok(Object body)
    {
        return Json.obj("result", "ok", "body", body);
    }

    /**
     * An object of the pairs whose value is not null: the client takes a key that is there, even
     * as null, as set.
     */
    private static Map<String, Object> set(Object... keysAndValues)
    {
        Map<String, Object> json = Json.obj(keysAndValues);
        json.values().removeIf(value -> null == value);
        return json;
    }

    private static Map<String, Object> failure(String error)
    {
        return Json.obj("result", "failure", "error", error);
    }

    private static String bearer(Request request)
    {
        String header = request.header("Authorization");
        return ((null != header) && header.startsWith("Bearer ")) ? header.substring(7).trim() : null;
    }

    private static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> query = new HashMap<>();
        if (null != raw)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                query.putIfAbsent(decode((eq < 0) ? pair : pair.substring(0, eq)),
                        (eq < 0) ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    ////
    // Account
    ////

    /**
     * POST account/login?unique=true&client_id=…, {"type": "tracking", "username", "password"}.
     * With unique=true the agent's earlier tokens end.
     */
    private Map<String, Object> login(Call call)
    {
        Map<String, Object> body = map(call.body);
        Agent agent = findAgentByUsername(str(body, "username"));
        if (!"tracking".equals(body.get("type")) || (null == agent) || !agent.password.equals(body.get("password")))
        {
            throw new Failure("invalid_credentials");
        }
        if (call.flag("unique"))
        {
            _tokens.values().removeIf(token -> token.agent == agent);
        }
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
        {
            token.append(String.format("%02x", b & 0xff));
        }
        _tokens.put(token.toString(), new Token(agent, System.currentTimeMillis() + 1000L * TOKEN_LIFETIME));
        return ok(Json.obj("access_token", token.toString(), "expires_in", TOKEN_LIFETIME));
    }

    private Map<String, Object> logout(Call call)
    {
        _tokens.values().removeIf(token -> token.agent == call.agent);
        return ok(Json.obj());
    }

    /**
     * The agent of a token, or null when the token is unknown or expired.
     */
    private Agent agentOf(String token)
    {
        Token entry = (null == token) ? null : _tokens.get(token);
        if ((null == entry) || (entry.expires <= System.currentTimeMillis()))
        {
            return null;
        }
        return entry.agent;
    }

    ////
    // Organisation and agents
    ////

    /**
     * GET org/self?config=true&os=…: the profile, with the config when asked for, and this
     * server as the core API server.
     */
    private Map<String, Object> orgProfile(Call call)
    {
        Org org = org(call);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("_id", org.id);
        for (Map.Entry<String, Object> e : org.profile.entrySet())
        {
            if (!"config".equals(e.getKey()) || call.flag("config"))
            {
                json.put(e.getKey(), e.getValue());
            }
        }
        json.put("briroto_api_server", _server.host());
        return ok(json);
    }

    private Map<String, Object> orgAgents(Call call)
    {
        Org org = org(call);
        List<Object> agents = new ArrayList<>();
        for (Agent agent : _agents.values())
        {
            if (agent.org == org)
            {
                agents.add(agentJson(agent, agent == call.agent));
            }
        }
        return ok(agents);
    }

    /**
     * POST org/self/create_agent {"type": "tracking", "username", "name", "password"?, "roles"}:
     * the agent gets a core account of its own; without a password one is made up.
     */
    private Map<String, Object> createAgent(Call call)
    {
        Org org = org(call);
        Map<String, Object> body = map(call.body);
        String username = str(body, "username");
        if (!"tracking".equals(body.get("type")) || (null == username) || username.isEmpty())
        {
            throw new Failure("invalid_request");
        }
        if (null != findAgentByUsername(username))
        {
            throw new Failure("username_taken");
        }
        String password = str(body, "password");
        if (null == password)
        {
            byte[] bytes = new byte[9];
            _random.nextBytes(bytes);
            password = java.util.Base64.getUrlEncoder().encodeToString(bytes);
        }
        Agent agent = addAgent(org, username, password, str(body, "name"), str(body, "email"),
                body.containsKey("roles") ? list(body.get("roles")) : Json.arr("agent"), Json.arr());
        return ok(agentJson(agent, false));
    }

    /**
     * GET agent/self: the agent with its core account.
     */
    private Map<String, Object> agentProfile(Call call)
    {
        Agent agent = agent(call);
        return ok(agentJson(agent, agent == call.agent));
    }

    /**
     * GET agent/{id}/remove; the agent's tokens end with it.
     */
    private Map<String, Object> removeAgent(Call call)
    {
        Agent agent = agent(call);
        _agents.remove(agent.id);
        _tokens.values().removeIf(token -> token.agent == agent);
        return ok(agentJson(agent, false));
    }

    private Map<String, Object> updateAgentName(Call call)
    {
        Agent agent = agent(call);
        agent.name = required(str(map(call.body), "name"));
        return ok(agentJson(agent, agent == call.agent));
    }

    /**
     * POST agent/{id}/link_account {"type": "tracking", "profile": {"password"}}: the new login
     * password.
     */
    private Map<String, Object> updateAgentPassword(Call call)
    {
        Agent agent = agent(call);
        Map<String, Object> body = map(call.body);
        if (!"tracking".equals(body.get("type")))
        {
            throw new Failure("invalid_request");
        }
        agent.password = required(str(map(body.get("profile")), "password"));
        return ok(agentJson(agent, agent == call.agent));
    }

    /**
     * POST agent/{id}/update_avatar with the JPEG bytes as the body (never batched). The image is
     * not kept: nothing reads it back from this API.
     */
    private Map<String, Object> updateAgentAvatar(Call call)
    {
        Agent agent = agent(call);
        if ((null == call.text) || call.text.isEmpty())
        {
            throw new Failure("invalid_request");
        }
        return ok(agentJson(agent, agent == call.agent));
    }

    /**
     * POST agent/{id}/set_roles with a bare array of role names.
     */
    private Map<String, Object> setAgentRoles(Call call)
    {
        Agent agent = agent(call);
        agent.roles = strings(call.body);
        return ok(agentJson(agent, agent == call.agent));
    }

    /**
     * POST agent/{id}/update {"tags": […]}.
     */
    private Map<String, Object> updateAgent(Call call)
    {
        Agent agent = agent(call);
        Map<String, Object> body = map(call.body);
        if (body.containsKey("tags"))
        {
            agent.tags = strings(body.get("tags"));
        }
        return ok(agentJson(agent, agent == call.agent));
    }

    /**
     * POST feedback/agents/submit: kept with the sender as given.
     */
    private Map<String, Object> submitFeedback(Call call)
    {
        call.agent.org.feedback.add(Json.obj("agent_id", call.agent.id, "time", System.currentTimeMillis(),
                "feedback", call.body));
        return ok(Json.obj());
    }

    /**
     * POST logs/submit [{"app", "cluster", "process", "event_type", "code", "data"}, …].
     */
    private Map<String, Object> submitLogs(Call call)
    {
        List<Object> items = list(call.body);
        for (Object item : items)
        {
            Map<String, Object> entry = new LinkedHashMap<>(map(item));
            entry.put("agent_id", call.agent.id);
            call.agent.org.logs.add(entry);
        }
        return ok(Json.obj("count", items.size()));
    }

    private Map<String, Object> agentJson(Agent agent, boolean self)
    {
        // Only the agent itself gets the password of its core account
        Map<String, Object> core = self ? agent.core : Json.obj("username", agent.core.get("username"));
        return set("_id", agent.id, "org_id", agent.org.id, "username", agent.username, "name", agent.name,
                "email", agent.email, "roles", agent.roles, "tags", agent.tags, "briroto", core);
    }

    ////
    // Tasks and operations
    ////

    /**
     * GET agent/self/tasks?sort_by=order&sort_mode=asc&state=not_completed&operations=true, or
     * ?ids=1,2,3.
     */
    private Map<String, Object> agentTasks(Call call)
    {
        Agent agent = agent(call);
        List<Long> ids = ids(call);
        String state = call.query("state", "");
        List<Task> tasks = new ArrayList<>();
        for (Task task : _tasks.values())
        {
            boolean completed = (null != task.completedTime);
            if ((task.agent == agent) && ((null == ids) || ids.contains(task.id)) &&
                    (!"completed".equals(state) || completed) && (!"not_completed".equals(state) || !completed))
            {
                tasks.add(task);
            }
        }
        if ("order".equals(call.query.get("sort_by")))
        {
            Comparator<Task> order = Comparator.comparingLong(task -> task.order);
            tasks.sort("desc".equals(call.query.get("sort_mode")) ? order.reversed() : order);
        }
        List<Object> json = new ArrayList<>();
        for (Task task : tasks)
        {
            json.add(taskJson(task, call.flag("operations")));
        }
        return ok(json);
    }

    /**
     * GET task/{id}/start?type=source&duration=ms: an operation with a ticket of the agent's
     * core account to the task's destination, shared with its recipients.
     */
    private Map<String, Object> startTask(Call call)
    {
        Task task = _tasks.get(id(call.params.get("task")));
        if ((null == task) || (task.agent != call.agent))
        {
            throw new Failure("not_found");
        }
        if (null != task.operation)
        {
            throw new Failure("already_started");
        }
        return ok(operationJson(startTaskOperation(call, task)));
    }

    private Operation startTaskOperation(Call call, Task task)
    {
        List<String> recipients = new ArrayList<>();
        for (Object recipient : task.recipients)
        {
            recipients.add(str(map(recipient), "address"));
        }
        task.operation = startOperation(call, task.destination, recipients);
        task.operation.task = task;
        task.startTime = task.operation.startTime;
        return task.operation;
    }

    /**
     * GET operation/{id}/complete: the operation, its task and its ticket end.
     */
    private Map<String, Object> completeOperation(Call call)
    {
        Operation operation = operation(call);
        endOperation(operation);
        if (null != operation.task)
        {
            operation.task.completedTime = System.currentTimeMillis();
        }
        return ok(operationJson(operation));
    }

    /**
     * GET operation/{id}/phase_changed?phase=…&populate_ticket=true.
     */
    private Map<String, Object> changePhase(Call call)
    {
        Operation operation = operation(call);
        operation.phase = required(call.query.get("phase"));
        return ok(operationJson(operation));
    }

    private Operation startOperation(Call call, Map<String, Object> destination, List<String> recipients)
    {
        long duration = call.query.containsKey("duration") ? Long.parseLong(call.query.get("duration"))
                : call.agent.org.defaultDuration();
        if (duration <= 0)
        {
            throw new Failure("invalid_duration");
        }
        Operation operation = new Operation();
        operation.id = _nextId++;
        operation.agent = call.agent;
        operation.startTime = System.currentTimeMillis();
        operation.ticket = _tickets.shareTicket(str(call.agent.core, "username"), duration, destination, recipients);
        _operations.put(operation.id, operation);
        return operation;
    }

    private void endOperation(Operation operation)
    {
        if (!operation.completed)
        {
            operation.completed = true;
            _tickets.endTicket(str(operation.agent.core, "username"), str(operation.ticket, "ticket_id"));
        }
    }

    private Map<String, Object> taskJson(Task task, boolean withOperation)
    {
        // start_time and completed_time are there only once set: their presence is the task's state
        Map<String, Object> json = set("_id", task.id, "org_id", task.agent.org.id, "agent_id", task.agent.id,
                "description", task.description, "order", task.order, "due_time", task.dueTime,
                "destination", task.destination, "recipients", task.recipients, "metadata", task.metadata);
        if (null != task.startTime)
        {
            json.put("start_time", task.startTime);
        }
        if (null != task.completedTime)
        {
            json.put("completed_time", task.completedTime);
        }
        if (withOperation && (null != task.operation))
        {
            json.put("operation", operationJson(task.operation));
        }
        return json;
    }

    private Map<String, Object> operationJson(Operation operation)
    {
        Map<String, Object> json = set("_id", operation.id, "start_time", operation.startTime,
                "ticket_id", operation.ticket.get("ticket_id"), "invite_code", operation.ticket.get("invite_code"),
                "invite_url", operation.ticket.get("invite_url"), "completed", operation.completed,
                "phase", operation.phase);
        if (null != operation.task)
        {
            json.put("task_id", operation.task.id);
        }
        return json;
    }

    ////
    // Sessions
    ////

    /**
     * GET agent/{id}/sessions?type=source&tasks=true&operations=true[&ids=…]&state=….
     */
    private Map<String, Object> agentSessions(Call call)
    {
        Agent agent = agent(call);
        return ok(sessions(call, agent.org, agent));
    }

    /**
     * GET org/{id}/sessions?state=started&type=target&tasks=true&operations=true: every agent's.
     */
    private Map<String, Object> orgSessions(Call call)
    {
        return ok(sessions(call, org(call), null));
    }

    private List<Object> sessions(Call call, Org org, Agent agent)
    {
        List<Long> ids = ids(call);
        String state = call.query("state", "");
        List<Object> json = new ArrayList<>();
        for (Session session : _sessions.values())
        {
            boolean started = (null != session.startTime);
            boolean completed = (null != session.completedTime);
            if ((session.agent.org == org) && ((null == agent) || (session.agent == agent)) &&
                    ((null == ids) || ids.contains(session.id)) &&
                    (!"completed".equals(state) || completed) && (!"not_completed".equals(state) || !completed) &&
                    (!"started".equals(state) || (started && !completed)))
            {
                json.add(sessionJson(session, call.flag("operations")));
            }
        }
        return json;
    }

    /**
     * GET session/{id}/start?type=source&tasks=true&duration=ms: the session's operation, with a
     * ticket of the agent's core account, and an operation for each task not yet started (whose
     * ticket the agent's ETAs and phases go to).
     */
    private Map<String, Object> startSession(Call call)
    {
        Session session = session(call);
        if (null != session.startTime)
        {
            throw new Failure("already_started");
        }
        session.operation = startOperation(call, null, new ArrayList<>());
        session.startTime = session.operation.startTime;
        for (long[] rank : session.tasks)
        {
            Task task = _tasks.get(rank[0]);
            if ((null != task) && (null == task.operation))
            {
                startTaskOperation(call, task);
            }
        }
        return ok(sessionJson(session, true));
    }

    /**
     * GET session/{id}/complete: the session, its tasks and their tickets end.
     */
    private Map<String, Object> completeSession(Call call)
    {
        Session session = session(call);
        if ((null == session.startTime) || (null != session.completedTime))
        {
            throw new Failure("not_started");
        }
        endOperation(session.operation);
        session.completedTime = System.currentTimeMillis();
        // The session's tasks end with it
        for (long[] rank : session.tasks)
        {
            Task task = _tasks.get(rank[0]);
            if ((null != task) && (null != task.operation) && !task.operation.completed)
            {
                endOperation(task.operation);
                task.completedTime = session.completedTime;
            }
        }
        return ok(sessionJson(session, true));
    }

    /**
     * POST session/{id}/update {"tasks": [{"task_id", "rank"}, …]}: the session's tasks and their
     * order.
     */
    private Map<String, Object> updateSession(Call call)
    {
        Session session = session(call);
        List<long[]> tasks = new ArrayList<>();
        for (Object item : list(map(call.body).get("tasks")))
        {
            Map<String, Object> entry = map(item);
            Task task = _tasks.get(num(entry, "task_id"));
            if ((null == task) || (task.agent.org != session.agent.org))
            {
                throw new Failure("not_found");
            }
            tasks.add(new long[] { task.id, num(entry, "rank") });
        }
        session.tasks = tasks;
        return ok(sessionJson(session, true));
    }

    private Map<String, Object> sessionJson(Session session, boolean withOperation)
    {
        List<Object> tasks = new ArrayList<>();
        for (long[] rank : session.tasks)
        {
            Task task = _tasks.get(rank[0]);
            if (null != task)
            {
                tasks.add(Json.obj("task", taskJson(task, withOperation), "rank", rank[1]));
            }
        }
        Map<String, Object> json = set("_id", session.id, "org_id", session.agent.org.id,
                "agent_id", session.agent.id, "created_time", session.createdTime,
                "description", session.description, "tasks", tasks);
        // "completed" is there only once started: its presence is the session's state
        if (null != session.startTime)
        {
            json.put("start_time", session.startTime);
            json.put("operation_id", session.operation.id);
            json.put("completed", null != session.completedTime);
            if (withOperation)
            {
                json.put("operation", operationJson(session.operation));
            }
        }
        if (null != session.completedTime)
        {
            json.put("completed_time", session.completedTime);
        }
        return json;
    }

    ////
    // Lookups: each is limited to the caller's organisation; "self" is the caller
    ////

    private Org org(Call call)
    {
        String id = call.params.get("org");
        if ("self".equals(id) || ((null != id) && (id(id) == call.agent.org.id)))
        {
            return call.agent.org;
        }
        throw new Failure("not_found");
    }

    private Agent agent(Call call)
    {
        String id = call.params.get("agent");
        Agent agent = "self".equals(id) ? call.agent : _agents.get(id(id));
        if ((null == agent) || (agent.org != call.agent.org))
        {
            throw new Failure("not_found");
        }
        return agent;
    }

    private Operation operation(Call call)
    {
        Operation operation = _operations.get(id(call.params.get("operation")));
        if ((null == operation) || (operation.agent != call.agent))
        {
            throw new Failure("not_found");
        }
        return operation;
    }

    private Session session(Call call)
    {
        Session session = _sessions.get(id(call.params.get("session")));
        if ((null == session) || (session.agent != call.agent))
        {
            throw new Failure("not_found");
        }
        return session;
    }

    private Agent findAgentByUsername(String username)
    {
        for (Agent agent : _agents.values())
        {
            if (agent.username.equals(username))
            {
                return agent;
            }
        }
        return null;
    }

    /**
     * The ids=1,2,3 filter, or null without one.
     */
    private static List<Long> ids(Call call)
    {
        String value = call.query.get("ids");
        if (null == value)
        {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : value.split(","))
        {
            if (!id.isEmpty())
            {
                ids.add(id(id));
            }
        }
        return ids;
    }

    private static long id(String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new Failure("not_found");
        }
    }

    ////
    // Loading
    ////

    private void loadOrg(Map<String, Object> data, String suffix)
    {
        Org org = new Org();
        org.id = _nextId++;
        org.profile = new LinkedHashMap<>(data);
        org.profile.remove("agents");
        for (Object agentItem : list(data.get("agents")))
        {
            Map<String, Object> agentData = map(agentItem);
            Agent agent = addAgent(org, str(agentData, "username") + suffix, str(agentData, "password"),
                    str(agentData, "name"), str(agentData, "email"), list(agentData.get("roles")),
                    list(agentData.get("tags")));
            List<Task> tasks = new ArrayList<>();
            for (Object taskItem : list(agentData.get("tasks")))
            {
                Map<String, Object> taskData = map(taskItem);
                Task task = new Task();
                task.id = _nextId++;
                task.agent = agent;
                task.description = str(taskData, "description");
                task.order = taskData.containsKey("order") ? num(taskData, "order") : tasks.size();
                // The data file gives the due time from the time of loading
                task.dueTime = System.currentTimeMillis() + num(taskData, "due_in");
                task.destination = taskData.containsKey("destination") ? map(taskData.get("destination")) : null;
                task.recipients = list(taskData.get("recipients"));
                task.metadata = list(taskData.get("metadata"));
                _tasks.put(task.id, task);
                tasks.add(task);
            }
            for (Object sessionItem : list(agentData.get("sessions")))
            {
                Map<String, Object> sessionData = map(sessionItem);
                Session session = new Session();
                session.id = _nextId++;
                session.agent = agent;
                session.description = str(sessionData, "description");
                session.createdTime = System.currentTimeMillis();
                // Tasks are named by their index in the agent's list, ranked in the order given
                for (Object index : list(sessionData.get("tasks")))
                {
                    session.tasks.add(new long[] { tasks.get(((Number)index).intValue()).id, session.tasks.size() });
                }
                _sessions.put(session.id, session);
            }
        }
    }

    private Agent addAgent(Org org, String username, String password, String name, String email, List<Object> roles,
            List<Object> tags)
    {
        Agent agent = new Agent();
        agent.id = _nextId++;
        agent.org = org;
        agent.username = required(username);
        agent.password = required(password);
        agent.name = name;
        agent.email = email;
        agent.roles = roles;
        agent.tags = tags;
        // The agent's core account, made with the organisation's core API key
        CoreState.Account account = _core.createAccount(str(org.profile, "briroto_api_key"));
        account.name = name;
        agent.core = Json.obj("username", account.id, "password", account.password,
                "device_id", CoreState.randomText(16));
        _agents.put(agent.id, agent);
        return agent;
    }

    ////
    // JSON values
    ////

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value)
    {
        if (!(value instanceof Map))
        {
            throw new Failure("invalid_request");
        }
        return (Map<String, Object>)value;
    }

    /**
     * A JSON array; a missing one is empty.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value)
    {
        if (null == value)
        {
            return new ArrayList<>();
        }
        if (!(value instanceof List))
        {
            throw new Failure("invalid_request");
        }
        return (List<Object>)value;
    }

    private static List<Object> strings(Object value)
    {
        List<Object> strings = new ArrayList<>();
        for (Object item : list(value))
        {
            if (!(item instanceof String))
            {
                throw new Failure("invalid_request");
            }
            strings.add(item);
        }
        return strings;
    }

    private static String str(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return (value instanceof String) ? (String)value : null;
    }

    private static long num(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        if (!(value instanceof Number))
        {
            throw new Failure("invalid_request");
        }
        return ((Number)value).longValue();
    }

    private static String required(String value)
    {
        if ((null == value) || value.isEmpty())
        {
            throw new Failure("invalid_request");
        }
        return value;
    }

    ////
    // State
    ////

    private static class Org
    {
        long id;
        Map<String, Object> profile;
        List<Object> logs = new ArrayList<>();
        List<Object> feedback = new ArrayList<>();

        /**
         * config.agent_flow.default_duration, for a start without a duration.
         */
        long defaultDuration()
        {
            Object config = profile.get("config");
            Object flow = (config instanceof Map) ? ((Map<?, ?>)config).get("agent_flow") : null;
            Object duration = (flow instanceof Map) ? ((Map<?, ?>)flow).get("default_duration") : null;
            return (duration instanceof Number) ? ((Number)duration).longValue() : 3600000L;
        }
    }

    private static class Agent
    {
        long id;
        Org org;
        String username;
        String password;
        String name;
        String email;
        List<Object> roles;
        List<Object> tags;
        Map<String, Object> core;
    }

    private static class Task
    {
        long id;
        Agent agent;
        String description;
        long order;
        long dueTime;
        Map<String, Object> destination;
        List<Object> recipients;
        List<Object> metadata;
        Long startTime;
        Long completedTime;
        Operation operation;
    }

    private static class Operation
    {
        long id;
        Agent agent;
        Task task;
        long startTime;
        Map<String, Object> ticket;
        boolean completed;
        String phase;
    }

    private static class Session
    {
        long id;
        Agent agent;
        String description;
        long createdTime;
        List<long[]> tasks = new ArrayList<>();
        Long startTime;
        Long completedTime;
        Operation operation;
    }

    private static class Token
    {
        Token(Agent agent, long expires)
        {
            this.agent = agent;
            this.expires = expires;
        }

        final Agent agent;
        final long expires;
    }

    /**
     * Seconds a token lasts; the client counts a token only while more than an hour is left.
     */
    private static final long TOKEN_LIFETIME = 86400L;

    private final CoreState _core;
    private final TicketEndpoints _tickets;
    private final String _dataFile;
    private StubServer _server;
    private final SecureRandom _random = new SecureRandom();
    private long _nextId = 1;
    private final Map<Long, Agent> _agents = new LinkedHashMap<>();
    private final Map<Long, Task> _tasks = new LinkedHashMap<>();
    private final Map<Long, Operation> _operations = new LinkedHashMap<>();
    private final Map<Long, Session> _sessions = new LinkedHashMap<>();
    private final Map<String, Token> _tokens = new HashMap<>();
}
