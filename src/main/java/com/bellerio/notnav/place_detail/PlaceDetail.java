/*
 * Parsed place-detail response holding status, error message and one result. toString adds the
 * name, phone number and website only when a result is present.
 */
package com.bellerio.notnav.place_detail;

import com.google.api.client.util.Key;

public class PlaceDetail {
    @Key
    public String status;

    @Key
    public String error_message;

    @Key
    public PlaceDetailResult result;

    public String toString() {
        String rv = "status: " + status + " error: " + error_message;
        if (result != null) {
            rv += " name: " + result.name + " phone: " + result.international_phone_number + " url: " + result.website;
        }
        return rv;
    }
}
