/*
 * Pairs a numeric value with its display text, as in JSON distance and duration objects.
 */
package com.bellerio.notnav.directions;

import com.google.api.client.util.Key;

public class TextAndValue {
    @Key
    public long value;
    @Key
	public String text;
}
