/*
 * Wraps the parsed location object nested inside a place's JSON geometry.
 */
package com.bellerio.notnav.places;

import com.google.api.client.util.Key;

public class Geometry {
    @Key
	public Location location;
}
