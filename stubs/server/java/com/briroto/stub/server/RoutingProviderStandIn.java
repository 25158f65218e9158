package com.briroto.stub.server;

import java.util.Map;

/**
 * A stand-in for the third-party routing service (directions source 3), which is a service
 * outside this project; it shares the stub server only to have an HTTPS address. The app points
 * the SDK at it with GConfig.setDirectionsProvider({"src": 3, "data": {"url": "https://HOST"
 * + PATH, "app_id": APP_ID, "app_code": APP_CODE}}); it knows that one app.
 * GET PATH?app_id=..&app_code=..&origin=LAT,LNG&destination=LAT,LNG&mode=M answers
 * {"route": {"duration", "distance", "points"}}, or HTTP 401 / 400 {"error": text}.
 */
public class RoutingProviderStandIn
{
    public static final String PATH = "/routing/v1/route";
    public static final String APP_ID = "stub-routing-app";
    public static final String APP_CODE = "stub-routing-code";

    public void register(StubServer server)
    {
        server.get(PATH, this::route);
    }

    private Reply route(Request request)
    {
        if (!APP_ID.equals(request.query("app_id")) || !APP_CODE.equals(request.query("app_code")))
        {
            return Reply.json(401, Json.obj("error", "unknown app_id or app_code"));
        }
        Map<String, Object> route = LocationEndpoints.route(request.query("origin"), request.query("destination"), request.query("mode"));
        return (null == route) ? Reply.json(400, Json.obj("error", "origin, destination or mode")) : Reply.json(200, Json.obj("route", route));
    }
}
