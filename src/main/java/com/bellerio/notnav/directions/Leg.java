/*
 * One leg of a route, parsed from JSON with its steps, distance, duration and addresses. Its debug
 * method reports the step count, or the distance text when there are no steps.
 */
package com.bellerio.notnav.directions;

import com.google.api.client.util.Key;

import java.util.List;

public class Leg {
    @Key("steps")
    public List<Step> step;

    @Key
    public TextAndValue distance;

    @Key
    public TextAndValue duration;

    @Key
    public String start_address;

    @Key
    public String end_address;

    public String debug() {
        return step != null ? "steps: " + step.size() : " " + distance.text;
    }
}
