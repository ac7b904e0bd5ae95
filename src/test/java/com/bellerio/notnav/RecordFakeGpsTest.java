/*
 * A Robolectric test that records a track from the main screen while three fixes are handed in,
 * then replays the track with the fakeGps button. The replayed fixes must reach a LocationClient
 * listener with the provider nownav_fakegps and timestamps near the current clock.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Environment;
import android.widget.Button;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordFakeGpsTest {
    @After
    public void deviceFixesAgain() {
        // Mock mode is switched off after the test so that other tests get device fixes again.
        new LocationClient(Host.app(), null, null).setMockMode(false);
    }

    @Test
    public void aRecordedTrackIsReplayedAsFixes() throws Exception {
        // Recording needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Host.startMain();
        Button record = main.findViewById(R.id.record);
        record.performClick();
        assertEquals("Stop recording", record.getText().toString());
        Host.feed(Host.fix(52.19910, 0.12));
        Host.awaitSpoken("1 Mill Road");
        Host.feed(Host.fix(52.20000, 0.12090));
        Host.awaitSpoken("6 Chapel Street");
        record.performClick();
        assertEquals("Start recording", record.getText().toString());
        // This fix comes after recording stopped, so the replay should begin with the first
        // recorded street.
        Host.feed(Host.fix(52.20072, 0.12));
        Host.awaitSpoken("17 Mill Road");

        List<Location> replayed = new ArrayList<Location>();
        // The listener is registered before the replay starts so that it captures every replayed
        // fix.
        new LocationClient(Host.app(), null, null).requestLocationUpdates(LocationRequest.create(), replayed::add);
        main.findViewById(R.id.fakeGps).performClick();
        assertTrue(Host.await(() -> Host.spokenList().contains("1 Mill Road   GPS good")));
        assertTrue(!replayed.isEmpty());
        for (Location fix : replayed) {
            assertEquals("nownav_fakegps", fix.getProvider());
            // Every replayed fix must carry a time within a minute of now, not the time it was
            // recorded at.
            assertTrue(fix.getTime() + " is no wall-clock time", Math.abs(System.currentTimeMillis() - fix.getTime()) < 60000);
        }
    }
}
