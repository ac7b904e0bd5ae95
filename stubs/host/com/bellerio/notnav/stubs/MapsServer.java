// Host stand-in for Google's map web services (nearby search, place details, directions): an HTTP
// server on 127.0.0.1 that answers from the made-up neighbourhood. start() points the app at it
// through the system property notnav.maps_url.
package com.bellerio.notnav.stubs;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class MapsServer {
    private static final int PAGE_SIZE = 20;
    private static HttpServer sServer;
    private static final Map<String, List<Neighbourhood.Point>> sPages =
            new HashMap<String, List<Neighbourhood.Point>>();

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serve("/maps/api/place/nearbysearch/json", MapsServer::nearbySearch);
            serve("/maps/api/place/details/json", MapsServer::details);
            serve("/maps/api/directions/json", MapsServer::directions);
            sServer.start();
        }
        System.setProperty("notnav.maps_url", "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    private static void serve(String path, Function<Map<String, String>, Map<String, Object>> answer) {
        sServer.createContext(path, (HttpExchange exchange) -> {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body;
            synchronized (MapsServer.class) {
                body = JacksonFactory.getDefaultInstance().toString(answer.apply(query))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> rv = new LinkedHashMap<String, Object>();
        rv.put("status", status);
        return rv;
    }

    private static Map<String, Object> latLng(double latitude, double longitude) {
        Map<String, Object> rv = new LinkedHashMap<String, Object>();
        rv.put("lat", latitude);
        rv.put("lng", longitude);
        return rv;
    }

    private static double[] parseLatLng(String text) {
        String[] f = text.split(",");
        return new double[] { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) };
    }

    /**
     * Unlike Google's Nearby Search, this stub ignores radius, rankby and key. It always sorts by
     * distance, matches name only against the street text, and keeps paging past 20 results with
     * no cap, whereas Google ranks by prominence unless asked for distance and stops at 60
     * results.
     */
    private static Map<String, Object> nearbySearch(Map<String, String> q) {
        List<Neighbourhood.Point> found;
        if (q.containsKey("pagetoken")) {
            found = sPages.remove(q.get("pagetoken"));
            if (found == null) {
                return status("INVALID_REQUEST");
            }
        } else if (q.containsKey("location")) {
            double[] here = parseLatLng(q.get("location"));
            String name = q.getOrDefault("name", "").toLowerCase();
            String type = q.get("type");
            found = new ArrayList<Neighbourhood.Point>();
            for (Neighbourhood.Point p : Neighbourhood.points()) {
                if (p.isPlace() && p.street.toLowerCase().contains(name)
                        && (type == null || p.types.contains(type))) {
                    found.add(p);
                }
            }
            found.sort(Neighbourhood.byDistanceFrom(here[0], here[1]));
        } else {
            return status("INVALID_REQUEST");
        }
        Map<String, Object> rv = status(found.isEmpty() ? "ZERO_RESULTS" : "OK");
        List<Object> results = new ArrayList<Object>();
        for (Neighbourhood.Point p : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            Map<String, Object> place = new LinkedHashMap<String, Object>();
            place.put("place_id", p.id);
            place.put("reference", p.id);
            place.put("name", p.street);
            place.put("types", p.types);
            place.put("vicinity", p.vicinity);
            place.put("geometry", Map.of("location", latLng(p.latitude, p.longitude)));
            results.add(place);
        }
        rv.put("results", results);
        if (found.size() > PAGE_SIZE) {
            // The token works at once and only once, since it is removed when used. Google's
            // next_page_token only becomes valid after a short delay.
            String token = UUID.randomUUID().toString();
            sPages.put(token, new ArrayList<Neighbourhood.Point>(found.subList(PAGE_SIZE, found.size())));
            rv.put("next_page_token", token);
        }
        return rv;
    }

    private static Map<String, Object> details(Map<String, String> q) {
        for (Neighbourhood.Point p : Neighbourhood.points()) {
            if (p.isPlace() && p.id.equals(q.get("placeid"))) {
                Map<String, Object> result = new LinkedHashMap<String, Object>();
                result.put("name", p.street);
                result.put("formatted_address", p.address);
                if (p.phone != null) {
                    result.put("international_phone_number", p.phone);
                    result.put("formatted_phone_number", p.phone.replaceFirst("^\\+44 ", "0"));
                }
                if (p.website != null) {
                    result.put("website", p.website);
                }
                result.put("url", p.url);
                result.put("vicinity", p.vicinity);
                result.put("types", p.types);
                Map<String, Object> rv = status("OK");
                rv.put("result", result);
                return rv;
            }
        }
        return status("NOT_FOUND");
    }

    /** "lat,lng", or the first address point or place whose lines hold the text; null if none. */
    private static double[] resolve(String text) {
        if (text.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")) {
            return parseLatLng(text);
        }
        List<Neighbourhood.Point> named = Neighbourhood.named(text, 1);
        return named.isEmpty() ? null : new double[] { named.get(0).latitude, named.get(0).longitude };
    }

    /**
     * Routes here are straight two-leg paths over coordinates with fixed speeds per mode, not
     * roads. start_address and end_address echo the origin and destination text, whereas Google
     * gives formatted addresses there.
     */
    private static Map<String, Object> directions(Map<String, String> q) {
        double[] from = resolve(q.getOrDefault("origin", ""));
        double[] to = resolve(q.getOrDefault("destination", ""));
        if (from == null || to == null) {
            return status("NOT_FOUND");
        }
        if (from[0] == to[0] && from[1] == to[1]) {
            return status("ZERO_RESULTS");
        }
        List<Object> routes = new ArrayList<Object>();
        // The first route goes along the meridian to the destination's latitude, then along the
        // parallel; the alternative takes the parallel first.
        routes.add(route(q, from, new double[] { to[0], from[1] }, to));
        if ("true".equals(q.get("alternatives"))) {
            routes.add(route(q, from, new double[] { from[0], to[1] }, to));
        }
        Map<String, Object> rv = status("OK");
        rv.put("routes", routes);
        return rv;
    }

    private static Map<String, Object> route(Map<String, String> q, double[] from, double[] corner, double[] to) {
        boolean imperial = "imperial".equals(q.get("units"));
        String mode = q.getOrDefault("mode", "walking");
        double speed = mode.equals("driving") ? 11 : mode.equals("bicycling") ? 4.2 : 1.4;
        List<Object> steps = new ArrayList<Object>();
        double total = 0;
        String firstWay = null;
        double[] firstDir = null;
        for (double[][] leg : Arrays.asList(new double[][] { from, corner }, new double[][] { corner, to })) {
            double metres = Neighbourhood.distance(leg[0][0], leg[0][1], leg[1][0], leg[1][1]);
            if (metres < 1) {
                continue;
            }
            double[] dir = { Math.signum(leg[1][1] - leg[0][1]), Math.signum(leg[1][0] - leg[0][0]) };
            String way = dir[1] > 0 ? "north" : dir[1] < 0 ? "south" : dir[0] > 0 ? "east" : "west";
            Map<String, Object> step = new LinkedHashMap<String, Object>();
            if (firstDir == null) {
                step.put("html_instructions", "Head <b>" + way + "</b>");
                step.put("maneuver", "straight");
                firstWay = way;
                firstDir = dir;
            } else {
                // A negative cross product of the two directions turns clockwise: to the right.
                String turn = firstDir[0] * dir[1] - firstDir[1] * dir[0] < 0 ? "right" : "left";
                step.put("html_instructions", "Turn <b>" + turn + "</b> and head <b>" + way + "</b>");
                step.put("maneuver", "turn-" + turn);
                firstWay += " then " + way;
            }
            step.put("start_location", latLng(leg[0][0], leg[0][1]));
            step.put("end_location", latLng(leg[1][0], leg[1][1]));
            step.put("distance", distance(metres, imperial));
            step.put("duration", duration(metres / speed));
            steps.add(step);
            total += metres;
        }
        Map<String, Object> leg = new LinkedHashMap<String, Object>();
        leg.put("steps", steps);
        leg.put("distance", distance(total, imperial));
        leg.put("duration", duration(total / speed));
        leg.put("start_address", q.get("origin"));
        leg.put("end_address", q.get("destination"));
        Map<String, Object> route = new LinkedHashMap<String, Object>();
        route.put("summary", firstWay);
        route.put("copyrights", "Map data: a made-up neighbourhood");
        route.put("warning", mode.equals("walking")
                ? List.of("Walking directions may miss pavements.") : List.of());
        route.put("bounds", Map.of(
                "northeast", latLng(Math.max(from[0], to[0]), Math.max(from[1], to[1])),
                "southwest", latLng(Math.min(from[0], to[0]), Math.min(from[1], to[1]))));
        route.put("legs", List.of(leg));
        return route;
    }

    private static Map<String, Object> distance(double metres, boolean imperial) {
        String text;
        if (imperial) {
            double miles = metres * 0.000621371192;
            text = miles < 0.1 ? Math.round(metres * 3.2808399) + " ft" : String.format("%.1f mi", miles);
        } else {
            text = metres < 1000 ? Math.round(metres) + " m" : String.format("%.1f km", metres / 1000);
        }
        Map<String, Object> rv = new LinkedHashMap<String, Object>();
        rv.put("value", Math.round(metres));
        rv.put("text", text);
        return rv;
    }

    private static Map<String, Object> duration(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        Map<String, Object> rv = new LinkedHashMap<String, Object>();
        rv.put("value", Math.round(seconds));
        rv.put("text", minutes + (minutes == 1 ? " min" : " mins"));
        return rv;
    }
}
