/*
 * Robolectric tests of the shake and media-key triggers. Simulated accelerometer readings must
 * cross the chosen force to send a command to StateService. A second shake within about three
 * seconds sends nothing, and turning shaking off stops commands. A headset-hook key press sends
 * the speak-last command, which then repeats the last spoken position, while a key release sends
 * nothing.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShakeAndKeysTest {
    /**
     * Sensor timestamps are in nanoseconds and shared by all shakes in the class. Each reading
     * moves them 50 ms on, so later shakes never repeat an earlier time.
     */
    private static long sNow = 1000000000L;

    /** Half a second of the device at rest, then 0.4 s of the accelerometer reading the force. */
    private static void shake(float force) {
        // There are 20 readings 50 ms apart. Indexes 0 to 11 read gravity alone (9.81) and indexes
        // 12 to 19 read the given force.
        for (int i = 0; i < 20; i++) {
            sNow += 50000000L;
            Host.sensor(Sensor.TYPE_ACCELEROMETER, new float[] { i < 12 ? 9.81f : force, 0, 0 }, sNow);
        }
    }

    /** The next command sent to StateService, or null. */
    private static Intent command() {
        Intent intent;
        // Drains the started services until it meets one for StateService, discarding any others
        // on the way.
        while ((intent = Host.nextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(StateService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aShakeAboveTheForceStartsTheActionButNotAgainWithinThreeSeconds() throws Exception {
        Host.pref("pref_shake", true);
        Host.pref("pref_shake_force", "shake_weak");
        Host.startMain();
        // Drops the first started service recorded when the main screen started.
        Host.nextStartedService();
        // With the weak setting, a force of 11 sends nothing but 15 sends the waypoint command.
        shake(11);
        assertNull(command());
        shake(15);
        Intent first = command();
        assertEquals("do", first.getStringExtra("waypoint"));
        // The same force right after the first command is ignored.
        shake(15);
        assertNull(command());

        // Real time must pass beyond the three-second lockout, because the test actually sleeps.
        Thread.sleep(3100);
        Host.pref("pref_shake_action_type", "speak_last");
        Host.pref("pref_shake_force", "shake_strong");
        // With the strong setting, 22 falls short and 30 triggers the newly chosen speak_last
        // action.
        shake(22);
        assertNull(command());
        shake(30);
        assertEquals("do", command().getStringExtra("speaklast"));

        Host.pref("pref_shake", false);
        // The lockout has expired, so the null result below comes only from shaking being off.
        Thread.sleep(3100);
        shake(30);
        assertNull(command());
    }

    @Test
    public void mediaKeysStartTheChosenAction() throws Exception {
        Host.startMain();
        // A position must be spoken first so that speak_last has text to repeat.
        Host.feed(Host.fix(52.19946, 0.12));
        Host.awaitSpoken("Mill");
        Host.pref("pref_media_key_action_type", "speak_last");
        Host.nextStartedService();
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        new MediaKeys().onReceive(Host.app(), key);
        // The command is delivered to the service by hand before the spoken text is read.
        Host.deliver(command());
        assertEquals(" north 5 Mill Road   GPS good", Host.spoken());

        // A key release, even of play/pause, sends no command.
        key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        new MediaKeys().onReceive(Host.app(), key);
        assertNull(command());
    }
}
