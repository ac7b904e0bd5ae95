package com.bellerio.notnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.bellerio.notnav.stubs.MapsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part: starts the app as a device would, feeds it fixes and reads what it says. */
final class Host {
    static ActivityController<MainActivity> main;
    static NotNavService service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity started and resumed, with NotNavService created and bound to it. */
    static MainActivity startMain() throws Exception {
        MapsServer.start();
        main = Robolectric.buildActivity(MainActivity.class).create();
        service = Robolectric.buildService(NotNavService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), NotNavService.class), service.onBind(null));
        main.start().resume().visible();
        idle(300);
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

    /** Idles the main thread until the condition holds, for at most ten seconds of real time. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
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

    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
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
