/*
 * Latitude and longitude in degrees, parsed from a JSON location object.
 */
package com.bellerio.notnav.places;

import com.google.api.client.util.Key;

public class Location {
    @Key
	public double lat;

    @Key
	public double lng;
}
