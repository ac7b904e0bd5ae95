// Host stand-in data: the address points and places of a made-up neighbourhood, read from
// stubs/neighbourhood.txt or from the file that the system property notnav.stub_data names.
package com.bellerio.notnav.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Reads a pipe-separated text file into a list of address points and places on the first call to
 * points(), under a lock, and answers lookups near a position or by name from that list. A row
 * whose first field is P is a place read from eleven fields, and any other row is an address point
 * read from seven. near() returns address points only, within 100 m by haversine distance, nearest
 * first, while named() searches both kinds in file order.
 */
public class Neighbourhood {
    /** An address point or a place: for a place, number is empty and street holds its name. */
    public static class Point {
        public String kind;
        public String id;
        public String number;
        public String street;
        public String locality;
        public String postcode;
        public double latitude;
        public double longitude;
        public List<String> types = new ArrayList<String>();
        public String vicinity;
        public String address;
        public String phone;
        public String website;
        public String url;

        public boolean isPlace() {
            return "P".equals(kind);
        }

        public List<String> lines() {
            return isPlace() ? Arrays.asList(street, address)
                    : Arrays.asList(number + " " + street, locality, postcode);
        }
    }

    private static List<Point> sPoints;

    public static synchronized List<Point> points() {
        if (sPoints == null) {
            sPoints = new ArrayList<Point>();
            String file = System.getProperty("notnav.stub_data", "stubs/neighbourhood.txt");
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\\|", -1);
                    Point p = new Point();
                    p.kind = f[0];
                    if (p.isPlace()) {
                        p.id = f[1];
                        p.street = f[2];
                        p.types = Arrays.asList(f[3].split(","));
                        p.latitude = Double.parseDouble(f[4]);
                        p.longitude = Double.parseDouble(f[5]);
                        p.vicinity = f[6];
                        p.address = f[7];
                        p.phone = f[8].isEmpty() ? null : f[8];
                        p.website = f[9].isEmpty() ? null : f[9];
                        p.url = f[10];
                    } else {
                        p.number = f[1];
                        p.street = f[2];
                        p.locality = f[3];
                        p.postcode = f[4];
                        p.latitude = Double.parseDouble(f[5]);
                        p.longitude = Double.parseDouble(f[6]);
                    }
                    sPoints.add(p);
                }
            } catch (IOException e) {
                throw new IllegalStateException("no neighbourhood data at " + file, e);
            }
        }
        return sPoints;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static Comparator<Point> byDistanceFrom(double latitude, double longitude) {
        return Comparator.comparingDouble(p -> distance(latitude, longitude, p.latitude, p.longitude));
    }

    /** Address points within about 100 m, nearest first. */
    public static List<Point> near(double latitude, double longitude, int max) {
        List<Point> rv = new ArrayList<Point>();
        for (Point p : points()) {
            if (!p.isPlace() && distance(latitude, longitude, p.latitude, p.longitude) <= 100) {
                rv.add(p);
            }
        }
        rv.sort(byDistanceFrom(latitude, longitude));
        return rv.subList(0, Math.min(max, rv.size()));
    }

    /** Address points and places whose lines or name hold the text, ignoring case. */
    public static List<Point> named(String text, int max) {
        List<Point> rv = new ArrayList<Point>();
        String wanted = text.toLowerCase(Locale.ROOT);
        for (Point p : points()) {
            if (rv.size() < max && String.join(" ", p.lines()).toLowerCase(Locale.ROOT).contains(wanted)) {
                rv.add(p);
            }
        }
        return rv;
    }
}
