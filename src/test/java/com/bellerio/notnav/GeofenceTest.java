/*
 * Checks active waypoints as geofences. Each test starts with an active "Gate: North" waypoint and
 * an inactive one far off, feeds fixes, and hands the event the location client sent StateService
 * back to it through Host.deliver. Entering pauses announcements and leaving resumes them, unless
 * the app was already paused or the setting is off.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    @Before
    public void activeWaypoint() throws Exception {
        Host.pref("pref_speak_location", false);
        Host.pref("pref_speak_cross", false);
        WaypointDataSource data = new WaypointDataSource(Host.app());
        data.open();
        data.insertWaypoint("Gate: North", 52.19964, 0.12, true);
        // The inactive waypoint is 0.1° of latitude (about 11 km) north, so no fix here comes near
        // it.
        data.insertWaypoint("Far", 52.3, 0.12, false);
        Host.pref("pref_active_waypoints", true);
        Host.startMain();
    }

    /** The geofence event that the location client sent StateService, if any. */
    private static Intent geofenceEvent() {
        Intent intent;
        // Drains started services and returns the first StateService intent with extras, dropping
        // the rest. It returns null once none is left.
        while ((intent = Host.nextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(StateService.class.getName())
                    && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void enteringAnActiveWaypointPausesAndLeavingResumes() throws Exception {
        // This fix is 0.00002° (about 2 m) from the gate and enters it. 52.19910 is about 60 m
        // south and leaves it.
        Host.feed(Host.fix(52.19966, 0.12));
        Intent enter = geofenceEvent();
        assertNotNull(enter);
        Host.deliver(enter);
        assertEquals("Arrived at Gate: North. Announcements paused.", Host.spoken());
        assertFalse(Host.service.getRunning());

        Host.feed(Host.fix(52.19910, 0.12));
        Intent exit = geofenceEvent();
        assertNotNull(exit);
        Host.deliver(exit);
        assertEquals("Leaving Gate: North. Announcements resumed.", Host.spoken());
        assertTrue(Host.service.getRunning());
    }

    @Test
    public void enteringWhilePausedStaysPausedAndSilent() throws Exception {
        Host.main.get().findViewById(R.id.pausePlayButton).performClick();
        Host.idle(300);
        int count = Host.spokenCount();
        Host.feed(Host.fix(52.19966, 0.12));
        Host.deliver(geofenceEvent());
        assertEquals(count, Host.spokenCount());
        assertFalse(Host.service.getRunning());
    }

    @Test
    public void withActiveWaypointsOffNoFenceIsWatchedAndAnEventIsIgnored() throws Exception {
        Host.feed(Host.fix(52.19964, 0.12));
        Intent enter = geofenceEvent();
        // The event was raised while the setting was on, and it is delivered only after the
        // setting is turned off.
        Host.pref("pref_active_waypoints", false);
        int count = Host.spokenCount();
        Host.deliver(enter);
        assertEquals(count, Host.spokenCount());
        assertTrue(Host.service.getRunning());

        // After signalChange, leaving and re-entering the gate raises no event.
        WaypointChecker.signalChange(Host.app());
        Host.feed(Host.fix(52.19910, 0.12));
        Host.feed(Host.fix(52.19964, 0.12));
        assertEquals(null, geofenceEvent());
    }
}
