/*
 * Lets each test act on the app as a user would and then read the screen. The constructor sets
 * permissions, GPS state and storage and clears three app singletons. start must run before any
 * view, tab, click or fix call, since those read activity. Fixes go in through the shadow location
 * manager, and the main looper is then idled. The looper's clock also feeds clock(), so fix, drive
 * and idleFor advance app time and GPS time together.
 */
package com.zaltefen.safe_speed_free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user would under Robolectric: permissions granted and GPS on, started from
 * Splash, fixes fed through the location manager and time through the main looper.
 */
class AppDriver {
    /**
     * The constructor first denies all of these, then grants the chosen ones.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Grants every permission, turns GPS on and mounts external storage; clears the app's singletons. */
    AppDriver() {
        this(true, PERMISSIONS);
    }

    AppDriver(boolean gpsOn, String... granted) {
        // Denying every one first makes granted the exact set left granted.
        shadowOf(app).denyPermissions(PERMISSIONS);
        shadowOf(app).grantPermissions(granted);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulls the static instance fields, so later code cannot reuse objects an earlier test
        // left there.
        ReflectionHelpers.setStaticField(Logger.class, "instance", null);
        ReflectionHelpers.setStaticField(SpeechQueue.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
    }

    /** Starts Splash and follows it to MainActivity. */
    MainActivity start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The intent Splash started carries whatever Splash put in it, so MainActivity is built
        // from it rather than from a blank intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        // Runs tasks the activity posted during setup, so the screen is filled when start returns.
        idle();
        return activity;
    }

    void idle() {
        // Runs every task already due without moving the looper clock. idleFor below moves the
        // clock forward and runs what falls due on the way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    GpsShadowLocationManager gps() {
        // The cast holds only while GpsShadowLocationManager is the shadow installed for
        // LocationManager.
        return Shadow.extract(locationManager);
    }

    /**
     * One live GPS fix at the given speed (m/s), that many metres east of the previous one, 150 ms
     * after the clock of the last one (the location manager drops fixes closer than 100 ms).
     */
    void fix(float speed) {
        fix(speed, -1);
    }

    /** A fix stamped with the given GPS time, or with clock() when it is -1. */
    void fix(float speed, long time) {
        // Moving the clock 150 ms first keeps consecutive fixes beyond the 100 ms gap.
        idleFor(150);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // At latitude 55.75 one degree of longitude spans about 62650 m, so adding speed/62650
        // degrees moves the fix about speed metres east; 20 m/s adds about 0.000319 degrees.
        lon += speed / 62650.0;
        location.setLatitude(55.75);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(time == -1 ? clock() : time);
        // Taken from the looper-driven clock, so the fix's age agrees with the time idleFor has
        // let pass.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Delivers the fix to the app's listeners before the call returns.
        idle();
    }

    private double lon = 37.6;
    /**
     * clock() adds how far the looper's uptime has moved since the driver was built, so after
     * idleFor(150) it reads 150 ms past the wall clock.
     */
    private final long uptimeStart = SystemClock.uptimeMillis();

    /**
     * The GPS clock: real time (the app compares fixes with System.currentTimeMillis, which
     * Robolectric leaves on real time) moved on by the main looper's clock.
     */
    long clock() {
        return System.currentTimeMillis() + SystemClock.uptimeMillis() - uptimeStart;
    }

    /** A fix at each speed (m/s), one second apart. */
    void drive(float... speeds) {
        // Each step spends 150 ms inside fix and 850 ms here, so fixes land 1000 ms apart on the
        // looper clock.
        for (float speed : speeds) {
            fix(speed);
            idleFor(850);
        }
    }

    /**
     * Waits up to 5 s for a sound played on SpeechQueue's own threads, scheduling the queue as the
     * refresh task does (its clips last real time, which the looper's clock does not move).
     */
    static boolean played(SoundPool pool, int resId) throws InterruptedException {
        // 100 tries of 50 ms give the 5 s limit, and schedule runs after each pause so queued
        // clips can start while the looper is not idling.
        for (int i = 0; i < 100 && !wasPlayed(pool, resId); i++) {
            Thread.sleep(50);
            SpeechQueue.getInstance().schedule();
        }
        return wasPlayed(pool, resId);
    }

    /** Reads the shadow's playback list, which SpeechQueue's own threads may be adding to. */
    static boolean wasPlayed(SoundPool pool, int resId) {
        try {
            return shadowOf(pool).wasResourcePlayed(resId);
        } catch (ConcurrentModificationException e) {
            // Retries until one read finishes without a concurrent change; there is no retry
            // limit.
            return wasPlayed(pool, resId);
        }
    }

    /** The sound pool SoundManager plays through, with every sound it loaded marked loaded. */
    static SoundPool loadedSounds() {
        SoundManager manager = SoundManager.getInstance();
        SoundPool pool = ReflectionHelpers.getField(manager, "soundPool");
        HashMap<Integer, ?> entities = ReflectionHelpers.getField(manager, "entities");
        // Each key of SoundManager's entities map is reported to the shadow as a resource loaded
        // with success.
        for (Integer resId : entities.keySet()) {
            shadowOf(pool).notifyResourceLoaded(resId, true);
        }
        return pool;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    SpeedometerFragment speedometer() {
        return (SpeedometerFragment) activity.getSupportFragmentManager().findFragmentByTag("speedometer_fragment_tag");
    }

    /** A view of the speedometer page (other pages reuse some of its ids). */
    <T extends View> T speedo(int id) {
        // Searching inside the speedometer fragment's view avoids a same-id view from another
        // page, which activity.findViewById could return first.
        return speedometer().getView().findViewById(id);
    }

    /** Shows tab 0..3 as the tab bar does on a tap. */
    void tab(int index) {
        ((ViewGroup) view(R.id.id_tabbar)).getChildAt(index).performClick();
        // idle lets the fragment change and any posted work finish before the caller checks the
        // page.
        idle();
    }

    /** Selects a spinner's position in a page, as a user's pick does. */
    void select(View page, int spinner, int position) {
        ((Spinner) page.findViewById(spinner)).setSelection(position);
        // idle runs the selection listener, which Spinner delivers through the looper.
        idle();
    }

    /** Taps the button with the given label in the view tree. */
    void click(View root, int label) {
        // Matches on label text, and the first button in depth-first child order wins.
        Button button = find(root, activity.getString(label));
        if (button == null) {
            throw new AssertionError("no button " + activity.getString(label));
        }
        button.performClick();
        idle();
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    String message() {
        return ((TextView) view(R.id.id_msg_value)).getText().toString();
    }

    /** The last dialog shown with the given message. */
    static AlertDialog dialog(String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so a message shown twice returns the latest dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage()))) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog: " + message);
    }

    /** A numeric field of the app's, as an int. */
    static int field(Object target, String name) {
        // Going through Number accepts any numeric field type; a float or double field is
        // truncated.
        return ((Number) ReflectionHelpers.getField(target, name)).intValue();
    }
}
