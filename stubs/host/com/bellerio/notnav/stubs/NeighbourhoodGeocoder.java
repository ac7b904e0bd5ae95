// Host stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder that
// answers from the made-up neighbourhood's address points and places.
package com.bellerio.notnav.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Robolectric shadow that answers Geocoder's lookups from the Neighbourhood file rather than a
 * geocoding service, and does not range-check coordinates as Geocoder does.
 */
@Implements(Geocoder.class)
public class NeighbourhoodGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return toAddresses(Neighbourhood.near(latitude, longitude, maxResults));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return toAddresses(Neighbourhood.named(locationName, maxResults));
    }

    private static List<Address> toAddresses(List<Neighbourhood.Point> points) {
        List<Address> rv = new ArrayList<Address>();
        for (Neighbourhood.Point p : points) {
            Address a = new Address(Locale.getDefault());
            if (p.isPlace()) {
                a.setFeatureName(p.street);
            } else {
                a.setFeatureName(p.number);
                a.setThoroughfare(p.street);
                a.setLocality(p.locality);
                a.setPostalCode(p.postcode);
            }
            List<String> lines = p.lines();
            for (int i = 0; i < lines.size(); i++) {
                a.setAddressLine(i, lines.get(i));
            }
            a.setLatitude(p.latitude);
            a.setLongitude(p.longitude);
            rv.add(a);
        }
        return rv;
    }
}
