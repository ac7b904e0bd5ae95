/*
 * Holds the northeast and southwest corners of a bounding box parsed from JSON.
 */
package com.bellerio.notnav.directions;

import com.google.api.client.util.Key;
import com.bellerio.notnav.places.Location;

public class Bounds {

    @Key
	public Location northeast;
    @Key
	public Location southwest;

}
