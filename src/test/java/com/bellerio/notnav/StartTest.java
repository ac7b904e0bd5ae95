/*
 * A Robolectric test that the main screen leaves out the directions, look-around and next-turn
 * views, and that it starts NotNavService. The service's notification must carry three actions in
 * the order Pause, Set waypoint, Exit.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenStartsAndBindsTheService() throws Exception {
        MainActivity main = Host.startMain();

        assertNull(main.findViewById(R.id.directions));
        assertNull(main.findViewById(R.id.lookaround_list));
        assertNull(main.findViewById(R.id.next_turn));
        assertTrue(main.findViewById(R.id.donateButton) != null);
        assertEquals("Pause", ((Button) main.findViewById(R.id.pausePlayButton)).getText().toString());
        // The first service started by the main screen must be NotNavService.
        assertEquals(NotNavService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id the service exposes.
        Notification n = shadowOf(nm).getNotification(NotNavService.mNotificationId);
        assertEquals(3, n.actions.length);
        assertEquals("Pause", n.actions[0].title.toString());
        assertEquals("Set waypoint", n.actions[1].title.toString());
        assertEquals("Exit", n.actions[2].title.toString());
    }
}
