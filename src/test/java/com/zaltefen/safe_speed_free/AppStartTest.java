/*
 * Exercises app start-up and whole-screen behaviour through AppDriver. Each test gets a fresh
 * default driver, and tests that need other permissions or GPS state build their own. A test
 * starts from Splash, then drives taps, menu items, fixes, permission results and lifecycle steps.
 * It reads back views, dialogs, toasts, preferences and private fields.
 */
package com.zaltefen.safe_speed_free;

import static com.zaltefen.safe_speed_free.UI.Lcd.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2, 3, 17, 18 and 19: start, tabs, main menu, permissions and GPS state, volume keys, recreation. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A field initializer, so every test method gets a new driver with all permissions and GPS on.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void firstStartSeedsDefaultsAndFillsTheScreens() {
        Locale device = Locale.getDefault();
        // The Russian locale drives the first-start language choice that the stored value 1 below
        // reflects; finally puts the device locale back so later tests see it.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            // Sent sticky before start, so the battery receiver gets 45 of 100 as soon as it
            // registers and the battery field reads 45.
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
            driver.app.sendStickyBroadcast(battery);
            MainActivity a = driver.start();

            assertTrue(AppDriver.dialog(a.getString(R.string.notice_text)).isShowing());
            // 31 is binary 11111: five ready bits all set.
            assertEquals(31, AppDriver.field(a, "readyMask"));
            assertEquals(8, a.getLimitsFragment().limits.getNames().size());
            SpeedProfile profile = a.getProfilesFragment().getActiveProfile();
            assertEquals(a.getString(R.string.str_profile_summer), profile.name);
            assertEquals(2, profile.limits[0]);
            SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
            assertEquals(1, prefs.getInt("narrator_language", -1));
            assertEquals(1, prefs.getInt("interface_language", -1));
            assertFalse(prefs.getBoolean("is_first_start", true));

            assertEquals(profile.name, ((EditText) driver.view(R.id.id_profile_name)).getText().toString());
            assertEquals(4, ((ViewGroup) driver.view(R.id.id_tabbar)).getChildCount());
            assertEquals(a.getString(R.string.str_speed_units_metric),
                    ((TextView) driver.speedo(R.id.id_big_speed_units)).getText().toString());

            // One second of looper time lets the clock, battery and GPS fields refresh.
            driver.idleFor(1000);
            String clock = shown(driver.view(R.id.id_clock));
            assertTrue(clock, clock.matches("\\d\\d:\\d\\d"));
            assertEquals("45", shown(driver.view(R.id.id_bat_value)));
            // No satellite status has arrived, so the count shows as 00.
            assertEquals("00", shown(driver.view(R.id.id_gps_value)));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void tabsSwitchPagesAndShowTheirModeMessage() {
        MainActivity a = driver.start();
        ViewGroup tabs = driver.view(R.id.id_tabbar);
        // Tabs 0 and 1 have null messages and are not checked; pages[0] is never read because the
        // loop starts at tab 1.
        String[] modes = {null, null, a.getString(R.string.str_prof_mode), a.getString(R.string.str_limit_mode)};
        Fragment[] pages = {null, a.getDecelTestFragment(), a.getProfilesFragment(), a.getLimitsFragment()};
        for (int tab = 1; tab <= 3; tab++) {
            tabs.getChildAt(tab).performClick();
            driver.idle();
            assertTrue(pages[tab].isVisible());
            if (modes[tab] != null) {
                assertEquals(modes[tab], driver.message());
            }
        }
        // Returning to tab 0 hides the limits page and brings back the control-mode message.
        tabs.getChildAt(0).performClick();
        driver.idle();
        assertFalse(a.getLimitsFragment().isVisible());
        assertEquals(a.getString(R.string.str_ctrl_mode), driver.message());
    }

    @Test
    public void mainMenuOpensSettingsAboutHelpAndExits() {
        MainActivity a = driver.start();
        int[] items = {R.id.id_menu_edit_global_settings, R.id.id_menu_about, R.id.id_menu_help};
        Fragment[] pages = {a.getGlobalSettingsFragment(), fragment(a, "about_fragment_tag"), fragment(a, "help_fragment_tag")};
        // Each pass taps a different LCD field, and each one opens a popup menu holding these
        // items.
        int[] openers = {R.id.id_clock, R.id.id_bat_value, R.id.id_gps_value};
        for (int i = 0; i < items.length; i++) {
            driver.view(openers[i]).performClick();
            // performIdentifierAction returns true only when the item is found and acted on.
            assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(items[i], 0));
            driver.idle();
            assertTrue(pages[i].isVisible());
        }
        // The help page was opened last, so its mode message is the current one.
        assertEquals(a.getString(R.string.str_help_mode), driver.message());
        driver.view(R.id.id_clock).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.id_exit_app, 0);
        assertTrue(a.isFinishing());

        // the clock's ticker ends with the activity
        View clock = driver.view(R.id.id_clock);
        driver.controller.pause().stop().destroy();
        // Read after destroy; an unchanged value 500 ms later shows the blink task no longer runs.
        Object colonOn = ReflectionHelpers.getField(clock, "colonOn");
        driver.idleFor(500);
        assertEquals(colonOn, ReflectionHelpers.getField(clock, "colonOn"));
    }

    @Test
    public void locationPermissionIsAskedWithRationaleAndADenialIsToldOf() {
        // Only storage writing is granted and the rationale is forced on, so start shows the GPS
        // rationale dialog.
        AppDriver withoutLocation = new AppDriver(true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(withoutLocation.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity a = withoutLocation.start();

        AlertDialog rationale = AppDriver.dialog(a.getString(R.string.permission_gps_rationale));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        withoutLocation.idle();
        // 3 is the request code the app uses for location.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);

        // -1 is PackageManager.PERMISSION_DENIED: the app shows a toast and registers no GPS
        // status listener.
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(a.getString(R.string.permission_gps_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(withoutLocation.gps().getGpsStatusListeners().isEmpty());

        // Granting in the shadow too lets the app's own permission check agree with the 0
        // (PERMISSION_GRANTED) result, and exactly one listener is then added.
        shadowOf(withoutLocation.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(1, withoutLocation.gps().getGpsStatusListeners().size());
    }

    @Test
    public void gpsOffOffersLocationSettingsOrExit() {
        AppDriver gpsOff = new AppDriver(false, AppDriver.PERMISSIONS);
        MainActivity a = gpsOff.start();
        // The GPS-off dialog is found by its literal text.
        AlertDialog dialog = AppDriver.dialog("No GPS!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        gpsOff.idle();
        // The positive button opens the system location settings; the negative button on the same
        // dialog finishes the activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        gpsOff.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void satellitesUsedInFixAreCounted() {
        driver.start();
        // Nine satellites are in view and six are used in the fix; the field shows the used count
        // in two digits.
        driver.gps().setSatellites(9, 6);
        driver.gps().sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertEquals("06", shown(driver.view(R.id.id_gps_value)));
    }

    @Test
    public void volumeKeysMoveTheMusicStreamAndTheUserVolumeIsPutBack() {
        AudioManager audio = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        // 4 is the user's volume before start; the app raises the music stream to its maximum on
        // start and puts 4 back on destroy.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        MainActivity a = driver.start();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // onKeyDown returns true for a volume key it handles, and each press moves the stream by
        // one step.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        driver.controller.pause().stop().destroy();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void recreationBringsBackTabSpeedometerValuesAndMirror() {
        MainActivity a = driver.start();
        // 20 m/s is 72 km/h, which the max-speed field shows right-aligned in three characters.
        driver.fix(20f);
        // The HUD button flips the content view vertically, which shows as scaleY -1.
        driver.view(R.id.id_hud_btn).performClick();
        ((ViewGroup) driver.view(R.id.id_tabbar)).getChildAt(3).performClick();
        driver.idle();

        driver.controller.recreate();
        // driver.activity must point at the new instance, since view() reads it.
        driver.activity = driver.controller.get();
        driver.idle();

        assertTrue(driver.activity != a);
        assertTrue(driver.activity.getLimitsFragment().isVisible());
        assertEquals(" 72", shown(driver.speedo(R.id.id_max_speed_value)));
        assertEquals(-1f, driver.activity.findViewById(android.R.id.content).getScaleY(), 0f);
    }

    private static Fragment fragment(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
