package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;

import com.google.android.gms.location.LocationClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordFakeGpsTest {
    @After
    public void deviceFixesAgain() {
        new LocationClient(Host.app(), null, null).setMockMode(false);
    }

    @Test
    public void aRecordedTrackIsReplayedAsFixes() throws Exception {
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
        Host.feed(Host.fix(52.20072, 0.12));
        Host.awaitSpoken("17 Mill Road");

        main.findViewById(R.id.fakeGps).performClick();
        assertTrue(Host.await(() -> Host.spokenList().contains("1 Mill Road   GPS good")));
        assertEquals("nownav_fakegps", Host.service.mLocation.getLastLocation().getProvider());
    }
}
