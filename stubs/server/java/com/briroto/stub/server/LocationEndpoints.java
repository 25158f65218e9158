package com.briroto.stub.server;

import java.util.List;
import java.util.Map;

/**
 * A stand-in for the SDK's server API, location area: the fixes a signed-in account uploads
 * (added to its CoreState locations, from which a watching account's ticket track is built) and
 * the directions the server works out (source 4): the straight path from the origin to the
 * destination at a speed for the travel mode.
 */
public class LocationEndpoints
{
    public LocationEndpoints(CoreState core)
    {
        _core = core;
    }

    public void register(StubServer server)
    {
        server.post("/v2/users/self/locations", this::uploadLocations);
        server.get("/v2/directions", this::directions);
    }

    /**
     * POST users/self/locations, body {"locations": [{"time", "lat", "lng", ...}]}.
     */
    @SuppressWarnings("unchecked")
    private Reply uploadLocations(Request request)
    {
        CoreState.Account account = _core.accountOf(request);
        if (null == account)
        {
            return Reply.error(401, "invalid_token", "no valid access token");
        }
        Object body = request.json();
        Object locations = (body instanceof Map) ? ((Map<String, Object>)body).get("locations") : null;
        if (!(locations instanceof List))
        {
            return Reply.error("invalid_argument", "locations");
        }
        for (Object item : (List<Object>)locations)
        {
            Map<String, Object> fix = (item instanceof Map) ? (Map<String, Object>)item : null;
            if ((null == fix) || !(fix.get("time") instanceof Long) || (null == coordinate(fix.get("lat"), 90))
                || (null == coordinate(fix.get("lng"), 180)))
            {
                return Reply.error("invalid_argument", "a location needs time, lat and lng");
            }
        }
        account.locations.addAll((List<Map<String, Object>>)(List<?>)locations);
        return Reply.ok();
    }

    /**
     * GET directions?origin=LAT,LNG&destination=LAT,LNG&mode=M with the access token.
     */
    private Reply directions(Request request)
    {
        if (null == _core.accountOf(request))
        {
            return Reply.error(401, "invalid_token", "no valid access token");
        }
        Map<String, Object> route = route(request.query("origin"), request.query("destination"), request.query("mode"));
        return (null == route) ? Reply.error("invalid_argument", "origin, destination or mode") : Reply.ok(route);
    }

    /**
     * {"duration": seconds, "distance": meters, "points": [origin, midpoint, destination]} for
     * "LAT,LNG" texts and a mode name ("unknown" is taken as driving), or null when one is wrong.
     */
    static Map<String, Object> route(String origin, String destination, String mode)
    {
        double[] from = latLng(origin);
        double[] to = latLng(destination);
        Double speed = (null == mode) ? null : SPEEDS.get(mode);
        if ((null == from) || (null == to) || (null == speed))
        {
            return null;
        }
        double distance = distance(from, to);
        return Json.obj("duration", distance / speed, "distance", distance,
            "points", Json.arr(point(from[0], from[1]), point((from[0] + to[0]) / 2, (from[1] + to[1]) / 2), point(to[0], to[1])));
    }

    private static Map<String, Object> point(double lat, double lng)
    {
        return Json.obj("lat", lat, "lng", lng);
    }

    private static double[] latLng(String text)
    {
        String[] parts = (null == text) ? new String[0] : text.split(",");
        if (2 != parts.length)
        {
            return null;
        }
        try
        {
            Double lat = coordinate(Double.parseDouble(parts[0]), 90);
            Double lng = coordinate(Double.parseDouble(parts[1]), 180);
            return ((null == lat) || (null == lng)) ? null : new double[] { lat, lng };
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static Double coordinate(Object value, double limit)
    {
        if (!(value instanceof Number))
        {
            return null;
        }
        double d = ((Number)value).doubleValue();
        return (Math.abs(d) <= limit) ? d : null;
    }

    /**
     * Great-circle distance in meters.
     */
    private static double distance(double[] a, double[] b)
    {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // Meters per second for each mode name the SDK sends
    private static final Map<String, Double> SPEEDS = Map.of("driving", 13.9, "unknown", 13.9, "cycling", 4.2,
        "walking", 1.4, "transit", 8.3);
    private final CoreState _core;
}
