/*
 * Robolectric tests of nearby places. They cover speaking a place of the chosen type once a fix
 * comes close to it, and the look-around list with its detail page and the intents each button
 * starts. They also cover detail pages for a place missing phone and website or with an unknown
 * id, and the wording of Place.toStringNearby in metric and imperial units. Most tests start the
 * main screen through Host, hand it fixes, and wait with Host.await or Host.awaitSpoken rather
 * than asserting at once, since the place answers come in later.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.Button;
import android.widget.TextView;

import com.bellerio.notnav.places.Geometry;
import com.bellerio.notnav.places.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    @Test
    public void aPlaceOfTheChosenTypeWithinProximityIsSpokenBeforeTheAccuracy() throws Exception {
        // Cafes are chosen before the main screen starts, and the first fix must then yield
        // exactly one nearby result.
        Host.pref("prefs_place_cafe", true);
        Host.startMain();
        Location first = Host.fix(52.19946, 0.12);
        Host.feed(first);
        assertTrue(Host.await(() -> Host.service.mLocation.getNearbyPlaces(first) != null));
        assertEquals(1, Host.service.mLocation.getNearbyPlaces(first).results.size());
        // This fix is 0.00006 degrees of latitude, about 7 m, south of the point the later tests
        // expect for Mill Cafe (52.19966, 0.12008). The first fix was about 23 m away.
        Host.feed(Host.fix(52.19960, 0.12008));
        // The place is spoken between the street and the GPS accuracy wording, with the doubled
        // space kept exactly.
        assertEquals("7 Mill Road  cafe Mill Cafe GPS good", Host.awaitSpoken("Cafe"));
    }

    @Test
    public void lookAroundListsTheServicesPlacesAndADetailPageActsOnOne() throws Exception {
        Host.startMain();
        Location here = Host.fix(52.19946, 0.12);
        Host.feed(here);
        assertTrue(Host.await(() -> Host.service.mLocation.getNearbyPlaces(here) != null));
        // The list page takes the position to measure from in the "location" extra.
        Intent intent = new Intent(Host.app(), LookaroundPlacesListActivity.class).putExtra("location", here);
        LookaroundPlacesListActivity list = Robolectric.buildActivity(LookaroundPlacesListActivity.class, intent).setup().get();
        Host.idle(100);
        // No place type is chosen in this test. The first row joins type, name, vicinity, bearing
        // and a rounded distance from the fix.
        assertEquals(4, list.getListView().getAdapter().getCount());
        assertEquals("cafe Mill Cafe 7 Mill Road, Ashby Vale north 20 metres", list.getListView().getAdapter().getItem(0));

        shadowOf(list.getListView()).performItemClick(0);
        // Robolectric only records a started activity, so the detail page is built by hand from
        // the intent the row click produced.
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Button phone = detail.findViewById(R.id.phone_button);
        // The phone button turns on only after the place details arrive, so the test waits for it
        // before reading the text fields.
        assertTrue(Host.await(phone::isEnabled));
        assertEquals("7 Mill Road, Ashby Vale AV1 4MR", ((TextView) detail.findViewById(R.id.address)).getText().toString());
        // Each type is followed by one space, including the last.
        assertEquals("cafe food ", ((TextView) detail.findViewById(R.id.types)).getText().toString());

        // The tel: URI uses the international number, not the national form.
        assertEquals("tel:+44 1632 960101", click(detail, R.id.phone_button).getData().toString());
        assertEquals("http://millcafe.example", click(detail, R.id.browser_button).getData().toString());
        assertEquals("http://places.example/pl_mill_cafe", click(detail, R.id.googlep_button).getData().toString());
        Intent waypoint = click(detail, R.id.waypoint_button);
        assertEquals("Mill Cafe 7 Mill Road, Ashby Vale", waypoint.getStringExtra("com.bellerio.notnav.where_street"));
        // The waypoint intent carries the place's own coordinates, not the fix the list was opened
        // with.
        assertEquals(52.19966, waypoint.getDoubleExtra("com.bellerio.notnav.where_lat", 0), 1e-9);
        assertEquals(0.12008, click(detail, R.id.directions_button).getDoubleExtra("nav_long", 0), 1e-9);
    }

    /**
     * Clicks a view and returns the intent of the activity it started, or null if it started none.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aPlaceWithoutPhoneOrWebsiteKeepsThoseButtonsOff() throws Exception {
        Host.startMain();
        Location at = Host.fix(52.20060, 0.12012);
        Intent intent = new Intent(Host.app(), PlaceDetailActivity.class).putExtra("name", "Vale Bus Station")
                .putExtra("place_id", "pl_bus").putExtra("location", at);
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        // The waypoint button turns on once details have loaded. Waiting for it means the phone
        // and browser buttons checked next are off because the fields are missing, not because the
        // request is still running.
        assertTrue(Host.await(() -> detail.findViewById(R.id.waypoint_button).isEnabled()));
        assertFalse(detail.findViewById(R.id.phone_button).isEnabled());
        assertFalse(detail.findViewById(R.id.browser_button).isEnabled());
        assertEquals("bus station transit_station ", ((TextView) detail.findViewById(R.id.types)).getText().toString());
    }

    @Test
    public void anUnknownPlaceLeavesEveryButtonOff() throws Exception {
        Host.startMain();
        Intent intent = new Intent(Host.app(), PlaceDetailActivity.class).putExtra("place_id", "pl_gone")
                .putExtra("location", Host.fix(52.2, 0.12));
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        // No button turns on for an unknown id, so the test waits for the NOT_FOUND status to show
        // up in the page's log tag.
        assertTrue(Host.await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("notnav.place_detail").stream()
                .anyMatch(l -> l.msg.contains("NOT_FOUND"))));
        assertFalse(detail.findViewById(R.id.waypoint_button).isEnabled());
    }

    @Test
    public void distanceWordingInBothUnits() {
        Location here = Host.fix(52.2, 0.12);
        Place place = new Place();
        place.name = "P";
        place.vicinity = "V";
        place.geometry = new Geometry();
        place.geometry.location = new com.bellerio.notnav.places.Location();
        // Only the latitude changes. The offsets of 0.00003, 0.00097 and 0.01 degrees put the
        // place about 3.3 m, 108 m and 1.11 km north of here.
        double[][] cases = { { 52.20003, 0 }, { 52.20097, 0 }, { 52.21, 0 } };
        String[] metric = { "P V north 5 metres", "P V north 0.1 kilometres", "P V north 1.1 kilometres" };
        // Converted, the offsets are about 10.9 ft, 354 ft and 0.69 mi, so the expected wording
        // rounds them.
        String[] imperial = { "P V north 10 feet", "P V north 350 feet", "P V north 0.7 miles" };
        for (int i = 0; i < cases.length; i++) {
            place.geometry.location.lat = cases[i][0];
            place.geometry.location.lng = 0.12;
            // The unit preference is switched between two calls on the same place, so
            // toStringNearby must read it on every call.
            Host.pref("pref_directions_units", "metric");
            assertEquals(metric[i], place.toStringNearby(Host.app(), here));
            Host.pref("pref_directions_units", "imperial");
            assertEquals(imperial[i], place.toStringNearby(Host.app(), here));
        }
    }
}
