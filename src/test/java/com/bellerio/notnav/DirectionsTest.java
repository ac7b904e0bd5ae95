/*
 * Exercises directions from the user's side: a geo link sent to MainActivity opens
 * DirectionsEntryActivity, and a media key makes the app send StateService a navigate_start
 * command. The helpers repeat those openings. geoLink starts the app at a fix and follows the
 * link, routes polls until the list has a given row count, command drains started services until
 * one carries an extra, and navigateHome sets up a route home. Spoken checks read the last text
 * from Host, so the tests turn other announcements off and idle the main looper before comparing.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
    /**
     * Casts the view to TextView, so an id of another view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen at Mill Road 5 opens a geo link, and the directions page finds its routes. */
    private static DirectionsEntryActivity geoLink(String query) throws Exception {
        // The fix comes before the link, and the first test's start field then reads "5 Mill
        // Road", the address at that fix.
        MainActivity main = Host.startMain();
        Host.feed(Host.fix(52.19946, 0.12));
        // Calling onNewIntent directly hands the link to the running activity. Uri.encode keeps a
        // query with spaces, such as "Mill Cafe", valid in the q parameter.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
        DirectionsEntryActivity entry = Robolectric.buildActivity(DirectionsEntryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return entry;
    }

    private static boolean routes(DirectionsEntryActivity entry, int count) throws Exception {
        return Host.await(() -> entry.getListView().getAdapter().getCount() == count);
    }

    /** The command next sent to StateService with the extra, waiting for it. */
    private static Intent command(String extra) throws Exception {
        Intent[] found = new Intent[1];
        Host.await(() -> {
            // Each poll takes one started-service intent, and intents without the extra are
            // dropped. If Host.await times out, the method returns null.
            Intent i = Host.nextStartedService();
            if (i != null && i.hasExtra(extra)) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void mediaKey(int keyCode) {
        new MediaKeys().onReceive(Host.app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** Directions home from a media key, from Mill Road 1: navigation starts on the first route. */
    private static void navigateHome(double latitude) throws Exception {
        // Longitude 0.12034 puts Home about 23 m east of the 0.12 line the fixes run along
        // (0.00034° at roughly 68 km per degree at this latitude). With latitude 52.20006, the
        // first leg from 52.19910 is 0.00096° north, about 107 m, as the spoken text in the next
        // test shows.
        WaypointSet.set(Host.app(), "Home", latitude, 0.12034);
        // Location and cross-street speech are off, so the last spoken text is the directions
        // announcement under test.
        Host.pref("pref_speak_location", false);
        Host.pref("pref_speak_cross", false);
        Host.pref("pref_media_key_action_type", "directions_home");
        Host.startMain();
        Host.feed(Host.fix(52.19910, 0.12));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The key press only starts the command. Delivering it runs StateService as the system
        // would, and the idle lets the first step be spoken.
        Host.deliver(command("navigate_start"));
        Host.idle(3100);
    }

    private static void at(double latitude, double longitude, String said) throws Exception {
        Host.feed(Host.fix(latitude, longitude));
        Host.idle(300);
        assertEquals(said, Host.spoken());
    }

    @Test
    public void aGeoLinkTakesTheEndAndListsRoutesToTheOnePlaceFound() throws Exception {
        DirectionsEntryActivity entry = geoLink("Mill Cafe");
        assertTrue(routes(entry, 2));
        assertEquals("5 Mill Road Ashby Vale AV1 4MR", text(entry, R.id.directionsStart));
        assertEquals("Mill Cafe 7 Mill Road, Ashby Vale", text(entry, R.id.directionsEnd));
        assertEquals("north then east, 28 m, 1 turns", entry.getListView().getAdapter().getItem(0).toString());
        assertEquals("east then north, 28 m, 1 turns", entry.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void severalPlacesAreListedAFailureIsShownAndStopEndsTheRoute() throws Exception {
        DirectionsEntryActivity entry = geoLink("Crown");
        assertTrue(routes(entry, 2));
        ((EditText) entry.findViewById(R.id.directionsEnd)).setText("a");
        entry.findViewById(R.id.getDirections).performClick();
        Intent[] list = new Intent[1];
        assertTrue(Host.await(() -> (list[0] = shadowOf(entry).getNextStartedActivity()) != null));
        assertEquals(3, list[0].getStringArrayListExtra("places").size());
        NearbyPlacesActivity places = Robolectric.buildActivity(NearbyPlacesActivity.class, list[0]).setup().get();
        // Row 2 is the third place. Robolectric does not pass results back by itself, so
        // receiveResult gives the entry screen what NearbyPlacesActivity set.
        shadowOf(places.getListView()).performItemClick(2);
        shadowOf(entry).receiveResult(list[0], Activity.RESULT_OK, shadowOf(places).getResultIntent());
        assertTrue(Host.await(() -> text(entry, R.id.directionsEnd).startsWith("Vale Bus Station")));
        assertTrue(routes(entry, 2));

        ((EditText) entry.findViewById(R.id.directionsEnd)).setText("Nowhere");
        entry.findViewById(R.id.getDirections).performClick();
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // An end that cannot be found shows a dialog with the NOT_FOUND status and a trailing
        // space.
        assertEquals("NOT_FOUND ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        DirectionsSingleton.setActiveState(true);
        entry.findViewById(R.id.stop).performClick();
        assertNull(DirectionsSingleton.getActiveRoute());
        assertEquals("No current route", text(entry, R.id.currentRoute));
    }

    @Test
    public void routeDetailNavigatesAndTheMapDrawsAPolygonPerStep() throws Exception {
        DirectionsEntryActivity entry = geoLink("The Crown");
        assertTrue(routes(entry, 2));
        shadowOf(entry.getListView()).performItemClick(0);
        Intent detailIntent = shadowOf(entry).getNextStartedActivity();
        DirectionsDetailActivity detail = Robolectric.buildActivity(DirectionsDetailActivity.class, detailIntent).setup().get();
        assertEquals("Map data: a made-up neighbourhood", text(detail, R.id.copyrights));
        assertEquals("Warning: Walking directions may miss pavements.\n", text(detail, R.id.warnings));
        assertEquals("Head north 67 m 1 min", detail.getListView().getAdapter().getItem(0).toString());

        detail.findViewById(R.id.navigate).performClick();
        // Navigate hands its result back to the entry screen, which finishes, and a navigate_start
        // command then waits among the started services.
        shadowOf(entry).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(entry.isFinishing());
        Host.deliver(command("navigate_start"));
        Host.idle(3100);
        assertEquals("Head north for 67 m, about 1 min", Host.spoken());

        detail.findViewById(R.id.map).performClick();
        // The map activity is built from the intent the detail screen started, and the idle lets
        // it draw before its polygon log lines are counted.
        Robolectric.buildActivity(DirectionsMapActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        Host.idle(100);
        assertEquals(2, ShadowLog.getLogsForTag("GoogleMap").stream().filter(l -> l.msg.startsWith("polygon")).count());
    }

    @Test
    public void turnByTurnSpeaksStepsTheNearWarningNextTurnAndArrival() throws Exception {
        navigateHome(52.20006);
        assertEquals("Head north for 107 m, about 1 min", Host.spoken());
        // The next-track key sends a directions_next command, which reads the second step ahead of
        // time.
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        Host.deliver(command("directions_next"));
        assertEquals("Next: Turn right and head east, heading east for 23 m, about 1 min", Host.spoken());
        // 52.19967 is 0.00039° (about 43 m) south of 52.20006 and gives the near warning. 52.19992
        // gives the last-step text, and the fix at Home ends the route.
        at(52.19967, 0.12, "In 40 metres: Turn right and head east, heading east for 23 m to the destination, about 1 min");
        at(52.19992, 0.12, "Last: Turn right and head east, heading east for 23 m to the destination, about 1 min");
        at(52.20006, 0.12030, "You have arrived");
        assertNull(DirectionsSingleton.getActiveRoute());
    }

    @Test
    public void farWarningOnLongStepsOnceAndReroutingAfterSixFixesOffTheRoute() throws Exception {
        navigateHome(52.21);
        // Units change after navigation starts and the warning still comes in feet, so units take
        // effect on texts spoken later.
        Host.pref("pref_directions_units", "imperial");
        // 52.20640 is 0.0036° (about 400 m) short of 52.21, and is spoken in imperial as 1320
        // feet.
        at(52.20640, 0.12, "In 1320 feet: Turn right and head east, heading east for 23 m to the destination, about 1 min");
        int count = Host.spokenCount();
        Host.feed(Host.fix(52.20660, 0.12));
        Host.idle(300);
        // A second fix, still within range, adds no text, so the far warning is spoken once.
        assertEquals(count, Host.spokenCount());

        // Six fixes at longitude 0.1210, about 68 m east of the route and each 0.0001° further
        // north, lead to "Rerouting".
        for (int i = 0; i < 6; i++) {
            Host.feed(Host.fix(52.2000 + i * 0.0001, 0.1210));
        }
        Host.idle(300);
        assertEquals("Rerouting", Host.spoken());
        Host.deliver(command("navigate_start"));
        Host.idle(3100);
        // The new route starts near 52.2005, about 1.06 km (0.66 mi) south of 52.21, which is
        // spoken as 0.7 mi.
        assertEquals("Head north for 0.7 mi, about 13 mins", Host.spoken());
    }

    @Test
    public void directionsHomeWithoutAHomeWaypointDoNothing() throws Exception {
        Host.pref("pref_media_key_action_type", "directions_work");
        WaypointSet.set(Host.app(), "Home", 52.2, 0.12);
        Host.startMain();
        Host.feed(Host.fix(52.19910, 0.12));
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        Host.idle(2000);
        // Drains every started service and allows only NotNavService, so no StateService command
        // was sent.
        for (Intent i; (i = Host.nextStartedService()) != null;) {
            assertTrue(i.getComponent().getClassName().equals(NotNavService.class.getName()));
        }
        assertNull(DirectionsSingleton.getActiveRoute());
    }

    @Test
    public void anUnreachableMapServiceIsShownAsAnIoError() throws Exception {
        DirectionsEntryActivity entry = geoLink("Mill Cafe");
        assertTrue(routes(entry, 2));
        // Points the map service at port 1 on the loopback address, where the test expects the
        // connection to fail. The finally block restores the old URL for later tests.
        String url = System.getProperty("notnav.maps_url");
        System.setProperty("notnav.maps_url", "http://127.0.0.1:1");
        try {
            entry.findViewById(R.id.getDirections).performClick();
            assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        } finally {
            System.setProperty("notnav.maps_url", url);
        }
        assertEquals("Google server I/O error ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
