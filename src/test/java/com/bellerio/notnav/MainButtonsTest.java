/*
 * Drives the main screen's buttons, menu and back key, and the actions on NotNavService's
 * notification. It then checks the spoken text, running state, listeners and stored waypoints that
 * result. Notification actions are read back as their saved intents and run through Host.deliver
 * as the system would. The StateService test calls the lifecycle by hand so that start and bind
 * arrive in both orders.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.widget.Button;

import com.bellerio.notnav.inapp.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainButtonsTest {
    private static Notification notification() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the notification has been cancelled, as the back test expects.
        return shadowOf(nm).getNotification(NotNavService.mNotificationId);
    }

    private static Intent action(int index) {
        // Index 0 is pause or start, 1 sets a waypoint and 2 exits, as the first test checks.
        return shadowOf(notification().actions[index].actionIntent).getSavedIntent();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Host.idle(300);
    }

    private static List<WaypointModel> waypoints() {
        // A new data source on each call reads the table as it is now.
        WaypointDataSource ds = new WaypointDataSource(Host.app());
        ds.open();
        return ds.getAllWaypoints();
    }

    @Test
    public void pauseAndStartFromTheButtonAndTheNotification() throws Exception {
        MainActivity main = Host.startMain();
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // The listener count before pausing lets the test check that pause drops one and start
        // adds it back.
        int listening = shadowOf(lm).getLocationUpdateListeners().size();

        click(main, R.id.pausePlayButton);
        assertEquals("Pause", Host.spoken());
        assertEquals("Start", ((Button) main.findViewById(R.id.pausePlayButton)).getText().toString());
        assertFalse(Host.service.getRunning());
        assertEquals(listening - 1, shadowOf(lm).getLocationUpdateListeners().size());
        assertEquals("Start", notification().actions[0].title.toString());

        assertTrue(action(1).hasExtra("waypoint") && action(2).hasExtra("exit"));
        Host.deliver(action(0));
        assertEquals("Running", Host.spoken());
        assertTrue(Host.service.getRunning());
        assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());
        assertEquals("Pause", notification().actions[0].title.toString());
    }

    /** StateService passes a command on whether its start or its bind completes first, then stops. */
    @Test
    public void aCommandIsPassedOnOnceWhicheverOfStartAndBindComesFirst() throws Exception {
        Host.startMain();
        StateService first = Robolectric.buildService(StateService.class).get();
        // Creating and starting by hand, without idling, runs the start before the bind to
        // NotNavService completes.
        first.onCreate();
        first.onStartCommand(action(0), 0, 1);
        // The command is held rather than dropped, so the service must not have stopped yet.
        assertFalse(shadowOf(first).isStoppedBySelf());
        // Idling completes the bind. The held pause command then reaches NotNavService, and
        // StateService stops itself.
        Host.idle(300);
        assertFalse(Host.service.getRunning());
        assertTrue(shadowOf(first).isStoppedBySelf());

        // This time the start command runs after create and resumes the service.
        ServiceController<StateService> second = Robolectric.buildService(StateService.class, action(0)).create();
        second.startCommand(0, 1);
        assertTrue(Host.service.getRunning());
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        int unbinds = shadowOf(Host.app()).getUnboundServiceConnections().size();
        // A second start on the same instance unbinds nothing more, so the command is passed on
        // once.
        second.startCommand(0, 2);
        assertEquals(unbinds, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void lookaroundBeforeTheServiceIsBoundOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Nothing is bound yet, so the press returns without starting an activity, even with a
        // null view.
        main.onLookaroundPressed(null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void speakLastSaysDirectionHeadingAndAddress() throws Exception {
        MainActivity main = Host.startMain();
        Host.face(90, 1000000000L);
        Host.feed(Host.fix(52.19946, 0.12));
        Host.awaitSpoken("Mill");
        click(main, R.id.speak);
        // Speak repeats the last heading as a compass point, then the last address.
        assertEquals(" east 5 Mill Road   GPS good", Host.spoken());
    }

    @Test
    public void setWaypointNeedsAFixThenNamesItAfterTheStreet() throws Exception {
        MainActivity main = Host.startMain();
        int count = Host.spokenCount();
        // Without a fix, Set waypoint neither speaks nor stores anything.
        click(main, R.id.setWaypoint);
        assertEquals(count, Host.spokenCount());
        assertTrue(waypoints().isEmpty());

        Host.feed(Host.fix(52.19946, 0.12));
        Host.awaitSpoken("Mill");
        click(main, R.id.setWaypoint);
        assertEquals("Waypoint set", Host.spoken());
        // The notification's waypoint action adds a second row.
        Host.deliver(action(1));
        List<WaypointModel> all = waypoints();
        assertEquals(2, all.size());
        // The first row takes its name from the street address spoken for the fix, and its
        // latitude from the fix.
        assertEquals("5 Mill Road", all.get(0).name);
        assertEquals(52.19946, all.get(0).latitude, 1e-9);
    }

    @Test
    public void helpOpensFromTheMenu() throws Exception {
        MainActivity main = Host.startMain();
        // A PopupMenu supplies a Menu to fill, and performIdentifierAction runs the Help item as a
        // tap would.
        android.view.Menu menu = new android.widget.PopupMenu(main, main.findViewById(R.id.speak)).getMenu();
        main.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_help, 0);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.help_text)).getText().toString()
                .contains("Set waypoint"));
    }

    @Test
    public void donateBuysTheSkuAndClosesOnlyWhenPaid() throws Exception {
        MainActivity main = Host.startMain();
        click(main, R.id.donateButton);
        Intent donate = shadowOf(main).getNextStartedActivity();
        ActivityController<InAppPurchaseActivity> c = Robolectric.buildActivity(InAppPurchaseActivity.class, donate).setup();
        // The 5 donation is not paid, so the screen stays open. setPaid then makes the 10 donation
        // succeed and close it.
        c.get().findViewById(R.id.donate_5).performClick();
        assertFalse(c.get().isFinishing());

        IabHelper.setPaid("com.bellerio.notnav.donate_10");
        c.get().findViewById(R.id.donate_10).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void backStopsTheServiceRemovesFencesAndEndsTheProcess() throws Exception {
        WaypointSet.set(Host.app(), "Gate", 52.19950, 0.12);
        MainActivity main = Host.startMain();
        SecurityManager before = System.getSecurityManager();
        int[] exit = { -1 };
        // The security manager lets every check pass except exit, which it records and refuses so
        // the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            main.onBackPressed();
        } catch (SecurityException e) {
            // the process would end here
        } finally {
            System.setSecurityManager(before);
        }
        // Back exits with status 0, with the notification gone and the service stopped by itself.
        assertEquals(0, exit[0]);
        assertNull(notification());
        assertTrue(shadowOf(Host.service).isStoppedBySelf());

        Host.pref("pref_shake", true);
        // Destroying the service with shake on still leaves no sensor or location listeners.
        Host.service.onDestroy();
        SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Host.pref("pref_speak_places", false);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
