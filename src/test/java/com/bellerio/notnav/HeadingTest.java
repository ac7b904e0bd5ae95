/*
 * Drives heading announcements with rotation-vector events from Host.face and checks which compass
 * points are spoken and when. It also checks Heading's rose and wraparound arithmetic.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadingTest {
    private static final long S = 1000000000L;

    private static void face(int heading, long seconds) {
        Host.face(heading, seconds * S);
        Host.idle(300);
    }

    @Test
    public void rotationSpeaksTheCompassPointWhenItChangesAndAfterTheInterval() throws Exception {
        Host.startMain();
        face(90, 1);
        assertEquals("east", Host.spoken());
        int count = Host.spokenCount();
        // 96° four seconds later is still east and stays silent, while the same point at 40 s is
        // spoken again.
        face(96, 5);
        assertEquals(count, Host.spokenCount());
        face(92, 40);
        assertEquals(count + 1, Host.spokenCount());
        assertEquals("east", Host.spoken());

        // An offset of 90 is added to the heading, so facing 0 reads east and facing 90 reads
        // south.
        Host.pref("pref_heading_offset", "90");
        face(0, 45);
        assertEquals("east", Host.spoken());
        face(90, 50);
        assertEquals("south", Host.spoken());
    }

    @Test
    public void largeTurnsTooSoonAreIgnoredAndIntervalZeroNeverRepeats() throws Exception {
        Host.pref("pref_heading_interval", "0");
        Host.startMain();
        face(0, 1);
        face(180, 2);
        assertEquals("south", Host.spoken());
        // Turning back to 0 a second after south is ignored. With interval 0, the same point at
        // 100 s stays silent.
        face(0, 3);
        assertEquals("south", Host.spoken());
        int count = Host.spokenCount();
        face(182, 100);
        assertEquals(count, Host.spokenCount());
    }

    @Test
    public void compassPointBoundaries() {
        // The cases put the sector edges between 22 and 23, 67 and 68, and 337 and 338.
        int[][] cases = { { 22, R.string.north }, { 23, R.string.north_east }, { 67, R.string.north_east },
                { 68, R.string.east }, { 337, R.string.north_west }, { 338, R.string.north },
                { 180, R.string.south }, { 250, R.string.west } };
        for (int[] c : cases) {
            assertEquals("heading " + c[0], c[1], Heading.headingToRose(Host.app(), c[0]));
        }
        // 350 + 20 = 370 wraps to 10, and 10 − 100 = −90 wraps to 270.
        assertEquals(10, Heading.add360(350, 20));
        assertEquals(270, Heading.add360(10, -100));
    }
}
