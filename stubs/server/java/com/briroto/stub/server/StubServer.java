package com.briroto.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in for the SDK's API server: HTTPS on 127.0.0.1 on a port chosen at start, with the
 * certificate for localhost made at build time, and a route table filled by the areas' endpoint
 * classes. Handlers run one at a time, so the state they keep in memory needs no locking.
 */
public class StubServer
{
    /**
     * Answers one request.
     */
    public interface Handler
    {
        Reply handle(Request request) throws Exception;
    }

    /**
     * Adds a route. The pattern is the whole path, such as "/v2/tickets/{id}/expire"; each {name}
     * matches one path segment. Routes are tried in the order they were added.
     */
    public StubServer route(String method, String pattern, Handler handler)
    {
        _routes.add(new Route(method, pattern, handler));
        return this;
    }

    /**
     * Keeps an area's endpoint object, so a test reaches its stub-side (admin) methods through
     * area(Class); returns it.
     */
    public <T> T keep(T area)
    {
        _areas.put(area.getClass(), area);
        return area;
    }

    /**
     * The endpoint object of that class kept on this server, or null.
     */
    public <T> T area(Class<T> type)
    {
        return type.cast(_areas.get(type));
    }

    public StubServer get(String pattern, Handler handler)
    {
        return route("GET", pattern, handler);
    }

    public StubServer post(String pattern, Handler handler)
    {
        return route("POST", pattern, handler);
    }

    /**
     * Starts on a free port of 127.0.0.1. The key store comes from the system property
     * briroto.stub.keystore (default target/stub-server.p12), password briroto.stub.storepass
     * (default "changeit"), type PKCS12.
     */
    public StubServer start() throws Exception
    {
        String path = System.getProperty("briroto.stub.keystore", "target/stub-server.p12");
        char[] password = System.getProperty("briroto.stub.storepass", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path))
        {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(tls));
        _server.createContext("/", this::dispatch);
        // A thread per connection (a client that opens a connection and sends nothing must not
        // hold up the others); the handlers still run one at a time (dispatch).
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
        _server.start();
        return this;
    }

    public int port()
    {
        return _server.getAddress().getPort();
    }

    /**
     * "127.0.0.1:port", the server host setting to give the SDK.
     */
    public String host()
    {
        return "127.0.0.1:" + port();
    }

    public void stop()
    {
        if (null != _server)
        {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException
    {
        Reply reply;
        try
        {
            synchronized (this)
            {
                reply = answer(exchange);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        byte[] body = (null != reply.data) ? reply.data : reply.body.getBytes(StandardCharsets.UTF_8);
        if (0 != body.length)
        {
            exchange.getResponseHeaders().set("Content-Type", (null != reply.contentType) ? reply.contentType : "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, (0 == body.length) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private Reply answer(HttpExchange exchange) throws Exception
    {
        String[] segments = exchange.getRequestURI().getRawPath().split("/", -1);
        boolean pathFound = false;
        for (Route route : _routes)
        {
            Map<String, String> params = route.match(segments);
            if (null == params)
            {
                continue;
            }
            pathFound = true;
            if (route.method.equalsIgnoreCase(exchange.getRequestMethod()))
            {
                return route.handler.handle(new Request(exchange, params));
            }
        }
        String what = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        return pathFound ? Reply.error(405, "method_not_allowed", what) : Reply.error(404, "not_found", what);
    }

    private static class Route
    {
        Route(String method, String pattern, Handler handler)
        {
            this.method = method;
            this.segments = pattern.split("/", -1);
            this.handler = handler;
        }

        /**
         * The {name} values when the path matches, else null.
         */
        Map<String, String> match(String[] path)
        {
            if (path.length != segments.length)
            {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++)
            {
                String segment = segments[i];
                if (segment.startsWith("{") && segment.endsWith("}"))
                {
                    // A '+' in a path is itself, not a space.
                    params.put(segment.substring(1, segment.length() - 1), Request.decode(path[i].replace("+", "%2B")));
                }
                else if (!segment.equals(path[i]))
                {
                    return null;
                }
            }
            return params;
        }

        final String method;
        final String[] segments;
        final Handler handler;
    }

    private final List<Route> _routes = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> _areas = new java.util.concurrent.ConcurrentHashMap<>();
    private HttpsServer _server;
    private ExecutorService _executor;
}
