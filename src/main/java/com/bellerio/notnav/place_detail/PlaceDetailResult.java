/*
 * Fields of a single place-detail result parsed from JSON: addresses, phone numbers, name, links,
 * vicinity and type list.
 */
package com.bellerio.notnav.place_detail;

import com.google.api.client.util.Key;

import java.util.List;

public class PlaceDetailResult {
    @Key
    public String formatted_address;

    @Key
    public String formatted_phone_number;

    @Key
    public String international_phone_number;

    @Key
    public String name;

    @Key
    public String website;

    @Key
    public String url;

    @Key
    public String vicinity;

    @Key
    public List<String> types;

}
