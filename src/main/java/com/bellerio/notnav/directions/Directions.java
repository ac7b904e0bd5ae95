/*
 * Top-level parsed directions response with status, error message and routes. Its debug method
 * builds a one-line summary.
 */
package com.bellerio.notnav.directions;

import com.google.api.client.util.Key;

import java.util.List;

public class Directions {
    /**
     * The JSON key "routes" is bound to this singular-named field.
     */
    @Key("routes")
    public List<Route> route;

    @Key
    public String status;

    @Key
    public String error_message;

    public String debug() {
        String s = "Directions: " + status + " " + error_message;
        // The route details are appended only when the status is "OK" in either upper or lower
        // case.
        if (status.equals("OK") || status.equals("ok")) {
            if (route != null) {
                s += " routes: " + route.size() + " " + route.get(0).debug();
            } else {
                s += " no routes";
            }
        }
        return s;
    }
}
