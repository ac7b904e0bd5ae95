/*
 * One route step parsed from JSON, plus derived Android locations, a rounded bearing and a
 * four-cornered polygon around the step's path. Route.postProcess calls postProcess on each step
 * to convert the start and end points, compute the bearing and build the polygon. isInNextPoly
 * then tests whether a device location lies within that polygon.
 */
package com.bellerio.notnav.directions;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.api.client.util.Key;
import com.bellerio.notnav.Heading;
import com.bellerio.notnav.LocationSpeak;
import com.bellerio.notnav.places.Location;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

public class Step {
	private static final String TAG = "notnav.step";
    /*
    Offset each side of the step used to build the step polygon.
     */
    private static final float POLY_DIM = 0.02F;
    @Key
	public TextAndValue distance;
	
	@Key
	public TextAndValue duration;
	
	@Key
	public Location end_location;
	
	@Key
	public Location start_location;
	
	@Key
	public String html_instructions;

    @Key
    public String maneuver;
	
	/**
	 * Stays false unless postProcess is given true.
	 */
	private boolean mIsLastStep = false;
	
	public android.location.Location startLocation;
	public android.location.Location endLocation;
    public int mStepBearing;
    /**
     * Stays null until postProcess builds it, so isInNextPoly needs postProcess to have run first.
     */
    private Polygon mNextPoly;
    /**
     * Corner locations are kept in the same order as they are added to the polygon.
     */
    public List<android.location.Location> vertices;
    public int stepNumber;

    public boolean isLast() {
		return mIsLastStep;
	}
	
	public String getInstruction() {
		// Html.fromHtml turns the HTML-formatted instruction into styled text. toString then keeps
		// only the plain characters.
		Spanned spanny = Html.fromHtml(html_instructions);
		return spanny.toString();
	}
	
	public String toString() {
		return getInstruction() + " " + distance.text + " " + duration.text;
	}
	
	private android.location.Location makeAndroidLocation(Location l) {
		android.location.Location rv = new android.location.Location("step");
		rv.setLatitude(l.lat);
		rv.setLongitude(l.lng);
		return rv;
	}

    /**
     * The start point is pushed back and the end point pushed ahead by POLY_DIM along the step
     * bearing. Each is then offset sideways both ways by POLY_DIM. The order start+90, start-90,
     * end-90, end+90 walks the rectangle's edge without crossing itself.
     */
    public void makeNextPolygon() {
        if (endLocation != null) {
            vertices = new ArrayList<android.location.Location>();
            Polygon.Builder b = Polygon.Builder();

            android.location.Location start = LocationSpeak.getLocationFromBearing(startLocation, mStepBearing, -POLY_DIM);
            addPolyLocation(b, start, 90, POLY_DIM);
            addPolyLocation(b, start, -90, POLY_DIM);

            android.location.Location end = LocationSpeak.getLocationFromBearing(endLocation, mStepBearing, POLY_DIM);
            addPolyLocation(b, end, -90, POLY_DIM);
            addPolyLocation(b, end, 90, POLY_DIM);

            mNextPoly = b.build();
        }
    }

    private void addPolyLocation(Polygon.Builder b, android.location.Location start, int direction, float dim) {
        // The sideways heading is formed by Heading.add360 from the step bearing and direction,
        // which is 90 or -90.
        android.location.Location fromStart = LocationSpeak.getLocationFromBearing(start, Heading.add360(mStepBearing, direction), dim);
        vertices.add(fromStart);
        // Longitude is x and latitude is y, the same axes isInNextPoly uses for its test point.
        Point p = new Point((float)fromStart.getLongitude(), (float)fromStart.getLatitude());
        b.addVertex(p);
    }

    public void postProcess(boolean isLast) {
		startLocation = makeAndroidLocation(start_location);
		endLocation = makeAndroidLocation(end_location);
        if (endLocation != null) {
            // bearingTo gives degrees from -180 to 180, so negatives are shifted up. For example,
            // -45 becomes 315, giving a 0 to 359 bearing for the polygon.
            int b = Math.round(startLocation.bearingTo(endLocation));
            if (b < 0) {
                b += 360;
            }
            mStepBearing = b;
            makeNextPolygon();
            mIsLastStep = isLast;
        }
	}

    /**
     * The location is converted to a float longitude/latitude point, matching the polygon
     * vertices.
     */
    public boolean isInNextPoly(android.location.Location loc) {
        Point p = new Point((float)loc.getLongitude(), (float)loc.getLatitude());
        boolean rv = mNextPoly.contains(p);
        Log.d(TAG, "Inside poly? " + rv);
        return rv;
    }
}
