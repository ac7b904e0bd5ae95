/*
 * Checks what each fix makes the app say: address parts, cross streets ahead or to either side,
 * GPS quality, altitude and speed, and a nearby waypoint. Fixes run north along longitude 0.12
 * past Mill Road houses, and awaitSpoken waits for the text that answers each fix.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSpeakTest {
    @Test
    public void aFixSpeaksTheStreetAndCityOnceAndTheSameTextStaysSilent() throws Exception {
        Host.startMain();
        Host.feed(Host.fix(52.19946, 0.12));
        assertEquals("5 Mill Road Ashby Vale   GPS good", Host.awaitSpoken("Mill Road"));

        // The city is unchanged, so only the house and street are spoken.
        Host.feed(Host.fix(52.19952, 0.12));
        assertEquals("5 Mill Road   GPS good", Host.awaitSpoken("Road   GPS"));
        int count = Host.spokenCount();
        // This fix's text matches the last one, so nothing is added. The real-time sleep gives any
        // background lookup time before the idle.
        Host.feed(Host.fix(52.19940, 0.12));
        Thread.sleep(500);
        Host.idle(10);
        assertEquals(count, Host.spokenCount());
    }

    @Test
    public void probesEitherSideFindCrossingOrLeftOrRightStreet() throws Exception {
        Host.startMain();
        // Facing north just short of Chapel Street gives "crossing". Facing 45° puts it on the
        // left, and 225° on the right.
        Host.face(0, 1000000000L);
        Host.feed(Host.fix(52.19995, 0.12));
        assertTrue(Host.awaitSpoken("Chapel").equals("9 Mill Road Ashby Vale  crossing Chapel Street  GPS good"));

        Host.face(45, 5000000000L);
        Host.feed(Host.fix(52.19990, 0.12));
        assertTrue(Host.awaitSpoken("left Chapel").endsWith(" left Chapel Street  GPS good"));

        Host.face(225, 9000000000L);
        Host.feed(Host.fix(52.19985, 0.12));
        String s = Host.awaitSpoken("right Chapel");
        assertTrue(s + Host.service.mHeading.getLastHeading(), s.endsWith(" right Chapel Street  GPS good"));
    }

    @Test
    public void crossStreetsWithoutStreetSpeechKeepLookingUp() throws Exception {
        // With street speech off the cross street is still spoken, and the next fix's address
        // comes through.
        Host.pref("pref_speak_location", false);
        Host.startMain();
        Host.face(0, 1000000000L);
        Host.feed(Host.fix(52.19995, 0.12));
        assertTrue(Host.awaitSpoken("Chapel").endsWith(" crossing Chapel Street  GPS good"));
        Host.feed(Host.fix(52.19910, 0.12));
        assertEquals("1 Mill Road   GPS good", Host.awaitSpoken("1 Mill"));
    }

    @Test
    public void streetAloneAndGpsQualityBands() throws Exception {
        Host.pref("pref_speak_full_address", false);
        Host.pref("pref_speak_places", false);
        Host.startMain();
        // Accuracy 5 reads good, 15 reads fair and 20.5 reads poor.
        Location fair = Host.fix(52.19946, 0.12);
        fair.setAccuracy(15);
        Host.feed(fair);
        assertEquals("Mill Road Ashby Vale  GPS fair", Host.awaitSpoken("Mill"));
        Location poor = Host.fix(52.19910, 0.12);
        poor.setAccuracy(20.5f);
        Host.feed(poor);
        assertEquals("Mill Road  GPS poor", Host.awaitSpoken("poor"));

        Host.pref("pref_speak_gps_quality", false);
        Host.pref("pref_speak_cross", false);
        // With quality and cross-street speech also off, only the street is spoken.
        Host.feed(Host.fix(52.20000, 0.11910));
        assertEquals("Chapel Street", Host.awaitSpoken("Chapel"));
    }

    @Test
    public void withoutNetworkOnlyAltitudeAndSpeedInEitherUnits() throws Exception {
        Host.pref("pref_speak_altitude", true);
        Host.pref("pref_speak_speed", true);
        Host.startMain();
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no address is spoken, only altitude and speed.
        shadowOf(cm).setActiveNetworkInfo(null);
        Location l = Host.fix(52.19946, 0.12);
        l.setAltitude(100);
        l.setSpeed(10);
        Host.feed(l);
        // 10 m/s × 3.6 = 36 km/h. In imperial, 50 m ÷ 0.3048 ≈ 164 ft and 5 m/s ≈ 11.2 mph, spoken
        // as 11.
        assertEquals(" altitude 100 metres speed 36 kilometres per hour", Host.awaitSpoken("altitude"));

        Host.pref("pref_directions_units", "imperial");
        l = Host.fix(52.19910, 0.12);
        l.setAltitude(50);
        l.setSpeed(5);
        Host.feed(l);
        assertEquals(" altitude 164 feet speed 11 miles per hour", Host.awaitSpoken("feet"));
        assertFalse(Host.spoken().contains("Mill"));
    }

    @Test
    public void aWaypointInReachIsSpokenFirst() throws Exception {
        // Gate is 0.00004° (about 4 m) north of the fix, so it is spoken before the address.
        WaypointSet.set(Host.app(), "Gate", 52.19950, 0.12);
        Host.pref("pref_speak_places", false);
        Host.startMain();
        Host.feed(Host.fix(52.19946, 0.12));
        assertTrue(Host.awaitSpoken("Gate").startsWith("At waypoint Gate 5 Mill Road"));
    }
}
