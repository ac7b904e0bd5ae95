/*
 * Robolectric tests of SettingsActivity. They check preference summaries and the preferences the
 * screen leaves out. They check the place-type screen, where choosing one type unchecks the others
 * and the last one cannot be unchecked. They check the warning when a shake action names a
 * waypoint that does not exist. The last test checks that a running main service registers a shake
 * listener when shaking is switched on, and that the change is flagged to BackupManager.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Builds a new settings activity on each call, fully set up.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void screenShowsSummariesHidesNowNavPreferencesAndKeepsOnePlaceType() {
        SettingsActivity settings = open();
        assertEquals("Repeat heading: 30 seconds", settings.findPreference("pref_heading_interval").getSummary());
        assertEquals("Speak places within 15 metres", settings.findPreference("pref_place_proximity").getSummary());
        // None of these keys may appear anywhere on the screen.
        for (String key : new String[] { "pref_directions_units", "pref_media_key",
                "pref_media_key_action_type", "pref_speech_engine" }) {
            assertNull(key, settings.findPreference(key));
        }
        // As shown, the shake action list offers two choices.
        assertEquals(2, ((ListPreference) settings.findPreference("pref_shake_action_type")).getEntries().length);

        PreferenceScreen places = (PreferenceScreen) settings.findPreference("prefs_places");
        assertEquals(9, places.getPreferenceCount());
        CheckBoxPreference all = (CheckBoxPreference) places.findPreference("prefs_place_all_place_types");
        CheckBoxPreference cafe = (CheckBoxPreference) places.findPreference("prefs_place_cafe");
        CheckBoxPreference bus = (CheckBoxPreference) places.findPreference("prefs_place_bus_station");
        // With no type chosen, "all place types" starts checked. Checking cafe clears it.
        assertTrue(all.isChecked());
        cafe.setChecked(true);
        assertFalse(all.isChecked());
        bus.setChecked(true);
        // Checking bus clears cafe, so only one specific type is chosen at a time, and asUrlParam
        // gives just that type.
        assertFalse(cafe.isChecked());
        assertEquals("bus_station", new PlacesPrefs(settings).asUrlParam());
        bus.setChecked(false);
        // Unchecking the only chosen type does not stick: the box reads checked again.
        assertTrue(bus.isChecked());

        ListPreference force = (ListPreference) settings.findPreference("pref_shake_force");
        force.setValue("shake_strong");
        assertEquals("Force: Strong", force.getSummary());
    }

    @Test
    public void directionsHomeOrWorkWarnsWhenThereIsNoSuchWaypoint() {
        SettingsActivity settings = open();
        ListPreference action = (ListPreference) settings.findPreference("pref_shake_action_type");
        // The test loads the full shake_action entry arrays before picking the home and work
        // values.
        action.setEntries(settings.getResources().getStringArray(R.array.shake_action));
        action.setEntryValues(settings.getResources().getStringArray(R.array.shake_actionValues));
        action.setValue("directions_home");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There is no waypoint named Home yet.", shadowOf(warning).getMessage().toString());

        WaypointSet.set(settings, "work", 52.2, 0.12);
        action.setValue("directions_work");
        // A waypoint named work exists now, so no new dialog appears: the latest dialog is still
        // the earlier warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theRunningServiceReappliesAChangeAndMarksItForBackup() throws Exception {
        Host.startMain();
        SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // Before the preference changes, the sensor manager has no ShakeDetector listener.
        assertFalse(shadowOf(sm).getListeners().stream().anyMatch(l -> l instanceof com.squareup.seismic.ShakeDetector));
        ((CheckBoxPreference) open().findPreference("pref_shake")).setChecked(true);
        // The service started by the main screen registers the detector after pref_shake is set on
        // a separate settings activity.
        assertTrue(shadowOf(sm).getListeners().stream().anyMatch(l -> l instanceof com.squareup.seismic.ShakeDetector));
        assertTrue(shadowOf(new BackupManager(Host.app())).isDataChanged());
    }
}
