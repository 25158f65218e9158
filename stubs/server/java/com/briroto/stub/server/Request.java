package com.briroto.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as a handler sees it: method, path, the route's {name} parameters, query, headers
 * and body.
 */
public class Request
{
    Request(HttpExchange exchange, Map<String, String> params) throws IOException
    {
        _exchange = exchange;
        _params = params;
        _body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String raw = exchange.getRequestURI().getRawQuery();
        if (null != raw)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                String name = decode((eq < 0) ? pair : pair.substring(0, eq));
                // The first value of a repeated name wins.
                _query.putIfAbsent(name, (eq < 0) ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    public String method()
    {
        return _exchange.getRequestMethod();
    }

    public String path()
    {
        return _exchange.getRequestURI().getPath();
    }

    /**
     * The path segment matched by {name} in the route, decoded.
     */
    public String param(String name)
    {
        return _params.get(name);
    }

    /**
     * A query parameter, form-decoded ('+' becomes a space), or null when absent.
     */
    public String query(String name)
    {
        return _query.get(name);
    }

    /**
     * The query as sent, for values the client does not encode.
     */
    public String rawQuery()
    {
        return _exchange.getRequestURI().getRawQuery();
    }

    /**
     * A request header (any case), or null.
     */
    public String header(String name)
    {
        return _exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * The body as UTF-8 text, empty when there is none.
     */
    public String body()
    {
        return _body;
    }

    /**
     * The body parsed as JSON (see Json), or null when it is empty.
     */
    public Object json()
    {
        return _body.isEmpty() ? null : Json.parse(_body);
    }

    static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private final HttpExchange _exchange;
    private final Map<String, String> _params;
    private final Map<String, String> _query = new LinkedHashMap<>();
    private final String _body;
}
