package com.bellerio.notnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.bellerio.notnav.stubs.MapsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part: starts the app as a device would, feeds it fixes and reads what it says. */
final class Host {
    static ActivityController<MainActivity> main;
    static NotNavService service;
    static TextToSpeech tts;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity started and resumed, with NotNavService created and bound to it. */
    static MainActivity startMain() throws Exception {
        MapsServer.start();
        DirectionsSingleton.setActiveState(false);
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = Robolectric.buildActivity(MainActivity.class).create();
        service = Robolectric.buildService(NotNavService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), NotNavService.class), service.onBind(null));
        main.start().resume().visible();
        idle(300);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return main.get();
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        e.commit();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main thread until the condition holds, for at most thirty seconds of real time. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            idle(10);
        }
        return true;
    }

    static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Feeds a fix from the device, a little later than the one before. */
    static void feed(Location location) {
        idle(8000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(10);
    }

    /** A rotation-vector event of a device held upright, facing the heading in degrees. */
    static void face(int heading, long timestampNanos) {
        // Upright is a quarter turn about the x axis, then the heading turns about the vertical.
        double a = Math.toRadians(45), b = Math.toRadians(-heading) / 2;
        float[] values = { (float) (Math.cos(b) * Math.sin(a)), (float) (Math.sin(b) * Math.sin(a)),
                (float) (Math.sin(b) * Math.cos(a)), (float) (Math.cos(b) * Math.cos(a)) };
        sensor(Sensor.TYPE_ROTATION_VECTOR, values, timestampNanos);
    }

    static void sensor(int type, float[] values, long timestampNanos) {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(type);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestampNanos).build(), sensor);
    }

    /** The last text the service spoke, or "" for none. */
    static String spoken() {
        String text = shadowOf(tts).getLastSpokenText();
        return text == null ? "" : text;
    }

    static java.util.List<String> spokenList() {
        return shadowOf(tts).getSpokenTextList();
    }

    static int spokenCount() {
        return shadowOf(tts).getSpokenTextList().size();
    }

    /** Waits until the service has spoken a text that holds the part, and returns that text. */
    static String awaitSpoken(String part) throws InterruptedException {
        await(() -> spoken().contains(part));
        return spoken();
    }

    /** Runs the intent that a PendingIntent or startService gave StateService, as the system would. */
    static void deliver(Intent intent) {
        Robolectric.buildService(StateService.class, intent).create().startCommand(0, 1);
        idle(300);
    }

    static Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }
}
