/*
 * Checks the licence check and its hold on Heading, the backup agent's registered helpers, and
 * restoring the stock waypoint database.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupHelperDispatcher;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LicenceBackupTest {
    @Test
    public void inANowNavContextTheLicenceIsRefusedAndTheDialogPosted() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Reporting another package name makes Authz.factory return an Authz that refuses and
        // posts a dialog with reason 1.
        Context nowNav = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.bellerio.nownav";
            }
        };
        Authz refused = Authz.factory(nowNav);
        assertFalse(refused.checkAndPost());
        assertEquals("This copy is not licensed (reason 1).",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Heading built with the refused Authz ignores the east-facing event, so the last heading
        // stays 0.
        Heading heading = new Heading(nowNav, new Speak(nowNav), refused);
        heading.register();
        Host.face(90, 1000000000L);
        assertEquals(0, heading.getLastHeading());

        // The real package name passes the check.
        assertTrue(Authz.factory(activity).checkAndPost());
        // A dontAllow reason other than Policy.NOT_LICENSED, here one above it, leaves the copy
        // allowed.
        Authz retry = new Authz(nowNav);
        retry.dontAllow(Policy.NOT_LICENSED + 1);
        assertTrue(retry.getAllowed());
    }

    @Test
    public void backupAgentRegistersPreferencesAndWaypointDatabase() throws Exception {
        BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
        BackupHelperDispatcher dispatcher = agent.getDispatcher();
        // Reflection reads the dispatcher's private helper map so the registered keys can be
        // compared as text.
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        assertEquals("[notnav_prefs, waypoints.db]", ((Map<?, ?>) helpers.get(dispatcher)).keySet().toString());
    }

    @Test
    public void restorePutsTheStockDatabaseInPlace() {
        WaypointSet.set(Host.app(), "Gate", 52.2, 0.12);
        // Restoring replaces the table holding Gate with an empty one that still accepts inserts.
        RestoreDb.restore(Host.app());
        WaypointDataSource data = new WaypointDataSource(Host.app());
        data.open();
        assertTrue(data.getAllWaypoints().isEmpty());
        data.insertWaypoint("Again", 52.2, 0.12, false);
        assertEquals(1, data.getAllWaypoints().size());
    }
}
