/*
 * Robolectric tests that run MainActivity through AppDriver by feeding it GPS fixes, button
 * clicks, popup menu items and sensor events. They read what the LCD views show with Lcd.shown and
 * read private fields through ReflectionHelpers. Each test gets a fresh activity from start(), so
 * settings and limits changed in one test do not reach the next. Speeds given to the driver are in
 * m/s, and KMH turns km/h into m/s, so 50 * KMH is about 13.9 m/s. Some tests change the
 * AlertProfile objects from getActiveLimits in place and then read the same objects back.
 */
package com.zaltefen.safe_speed_free;

import static com.zaltefen.safe_speed_free.UI.Lcd.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import com.zaltefen.safe_speed_free.UI.LCDProgressBar;

/** Jobs 4, 7, 8, 9 and 10, and the limit rules and filters they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {

    /**
     * Multiplying by this turns km/h into m/s. The displays turn it back, so a 20 m/s fix shows as
     * " 72".
     */
    private static final float KMH = 1 / 3.6f;
    private final AppDriver driver = new AppDriver();
    private MainActivity a;

    @Before
    public void start() {
        a = driver.start();
    }

    private String text(int id) {
        return shown(driver.speedo(id));
    }

    /**
     * Walks the bar's private segments list and returns the state of the segment whose id matches,
     * or -1 when no segment has that id.
     */
    private static int segmentState(LCDProgressBar bar, int id) {
        List<?> segments = ReflectionHelpers.getField(bar, "segments");
        for (Object segment : segments) {
            if ((int) ReflectionHelpers.getField(segment, "id") == id) {
                return ReflectionHelpers.getField(segment, "state");
            }
        }
        return -1;
    }

    @Test
    public void fixesFillTheSpeedometer() {
        driver.drive(0f);
        for (int i = 0; i < 45; i++) {
            driver.drive(25f);
        }
        driver.fix(20f);
        TextView gpsSign = driver.view(R.id.id_gps_receive_sign);
        int green = a.getResources().getColor(R.color.LCDGreenOnColor);
        assertEquals(green, gpsSign.getCurrentTextColor());

        assertEquals(" 72", text(R.id.id_big_speed_value));
        // The maximum keeps 90, which is 25 m/s times 3.6, although the last fix is slower at 72.
        assertEquals(" 90", text(R.id.id_max_speed_value));
        // 1100 m (whole hundreds) in about 46 s
        int average = Integer.parseInt(text(R.id.id_avg_speed_value).trim());
        assertTrue(String.valueOf(average), average >= 84 && average <= 86);
        assertEquals("   1", text(R.id.id_trip_a_value));
        assertEquals("   1", text(R.id.id_trip_b_value));
        // 20 m/s, reaction 0.5 s + activation 0.3 s, deceleration 8 m/s2: 16 + 25 m, 2.5 + 0.8 s
        assertEquals(" 41", text(R.id.id_bw_value));
        assertEquals(" 3.3", text(R.id.id_bt_value));
        // 1000 kg at 20 m/s: 200 kJ, 47 g of TNT
        assertEquals(" 47", text(R.id.id_tnt_value));
        // The speed bar's progress is in km/h, the same 72 the digits show. The braking-distance
        // bar may be 1 m off the 41 shown.
        assertEquals(72f, ((LCDProgressBar) driver.speedo(R.id.id_speed_segments)).getProgress(), 0f);
        assertEquals(41f, ((LCDProgressBar) driver.speedo(R.id.id_bw_segments)).getProgress(), 1f);
        // The active profile's trip is in metres, so dividing by 1000 gives the whole kilometre
        // both trip displays show.
        assertEquals(1, a.getProfilesFragment().getActiveProfile().trip / 1000);

        // After 250 ms with no fix the GPS sign must have left green, so green marks a recent fix
        // rather than staying on.
        driver.idleFor(250);
        assertNotEquals(green, gpsSign.getCurrentTextColor());
    }

    @Test
    public void crossingALimitInTownAlertsOncePerTimer() throws InterruptedException {
        // loadedSounds gives the SoundPool whose played resources the checks below read. The town
        // button picks the town limits, where index 1 is the 60 km/h one.
        SoundPool pool = AppDriver.loadedSounds();
        driver.speedo(R.id.id_town_btn).performClick();
        // A 50 km/h reading followed by a 65 km/h one makes the upward crossing that the alert
        // fires on.
        driver.drive(50 * KMH);
        driver.fix(65 * KMH);

        AlertProfile sixty = a.getProfilesFragment().getActiveLimits()[1];
        assertEquals(a.getString(R.string.str_limit_speed_60_town), sixty.name);
        assertTrue(sixty.selected);
        assertEquals(a.getString(R.string.str_limit_violation_prio) + "1",
                ((TextView) driver.view(R.id.id_msg_value)).getText().toString());
        LCDProgressBar bar = driver.speedo(R.id.id_speed_segments);
        assertEquals(1, segmentState(bar, sixty.id));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep_02));

        // 0.3 s of alert timer: a second alert within it plays nothing, after it plays again
        shadowOf(pool).clearPlayed();
        driver.fix(50 * KMH);
        driver.fix(65 * KMH);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.beep_02));
        // Idling 500 ms outlasts the 0.3 s timer, so the next crossing beeps again.
        driver.idleFor(500);
        driver.fix(50 * KMH);
        driver.fix(65 * KMH);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep_02));

        // 66 after 65 stays above the limit without crossing it again, so the limit is no longer
        // selected and its marker segment goes from state 1 to 2.
        driver.fix(66 * KMH);
        assertFalse(sixty.selected);
        assertEquals(2, segmentState(bar, sixty.id));

        // sound 37 is a spoken phrase, chosen by the limit's parameter
        sixty.warnSoundId = 37;
        driver.idleFor(500);
        driver.fix(50 * KMH);
        driver.fix(65 * KMH);
        assertTrue(AppDriver.played(pool, R.raw.en_speed_limit_violation));
    }

    @Test
    public void weatherAndPlaceButtonsChangeBrakingAndMarkersAndHudMirrors() {
        // The test keeps the list object itself and expects its size to change, so the bar must
        // update this same list rather than replace it.
        LCDProgressBar speedBar = driver.speedo(R.id.id_speed_segments);
        List<?> markers = ReflectionHelpers.getField(speedBar, "segments");
        driver.speedo(R.id.id_town_btn).performClick();
        // Town shows three limit markers and highway shows two.
        assertEquals(3, markers.size());
        driver.speedo(R.id.id_highway_btn).performClick();
        assertEquals(2, markers.size());

        int[] buttons = {R.id.id_rain_btn, R.id.id_snow_btn, R.id.id_ice_btn};
        String[] braking = {" 56", " 82", "149"};
        // Each weather button gets one click and then a 20 m/s fix. Taking the 16 m of reaction
        // and activation from the dry case, rain's 56 m leaves 40 m of braking, which is about 5
        // m/s² against 8 on a dry road.
        for (int i = 0; i < buttons.length; i++) {
            driver.speedo(buttons[i]).performClick();
            driver.fix(20f);
            assertEquals(braking[i], text(R.id.id_bw_value));
        }
        // Weather changes only the braking figures, so the highway markers stay at two.
        assertEquals(2, markers.size());
        // A second click on ice turns it off, and the braking distance is back to the dry 41 m.
        driver.speedo(R.id.id_ice_btn).performClick();
        driver.fix(20f);
        assertEquals(" 41", text(R.id.id_bw_value));

        View content = a.findViewById(android.R.id.content);
        // The HUD button mirrors the whole content view vertically with a scaleY of -1, and a
        // second click sets it back to 1.
        driver.speedo(R.id.id_hud_btn).performClick();
        assertEquals(-1f, content.getScaleY(), 0f);
        driver.speedo(R.id.id_hud_btn).performClick();
        assertEquals(1f, content.getScaleY(), 0f);
    }

    @Test
    public void motionFilterHoldsSpeedAtZeroUntilThePhoneMovesAndStaleFixesAreZeroed() {
        // The accelerometer is added after the activity has started, so the activity is paused,
        // stopped and started again before the test goes on.
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        driver.controller.pause().stop().start().resume();
        // The filter switch is read from the "settings" preferences at each fix, since turning it
        // off later changes the next reading without a restart.
        a.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("is_motion_filter", true).commit();

        // With the filter on and no movement seen yet, a 20 m/s fix still shows 0.
        driver.fix(20f);
        assertEquals("  0", text(R.id.id_big_speed_value));
        // An accelerometer reading of (0, 4, 9.8) counts as movement, and after it the same fix
        // shows 72.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1).setValues(new float[]{0f, 4f, 9.8f}).build());
        driver.fix(20f);
        assertEquals(" 72", text(R.id.id_big_speed_value));

        // After 10 s with no fix, a fix stamped 3 s in the past shows 0 while the filter is on.
        // With the filter off the same fix shows 72, and the display drops to 0 within 250 ms.
        driver.idleFor(10000);
        driver.fix(20f, System.currentTimeMillis() - 3000);
        assertEquals("  0", text(R.id.id_big_speed_value));
        a.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("is_motion_filter", false).commit();
        driver.fix(20f, System.currentTimeMillis() - 3000);
        assertEquals(" 72", text(R.id.id_big_speed_value));
        driver.idleFor(250);
        assertEquals("  0", text(R.id.id_big_speed_value));

        // moving again after the stall does not add the whole clock to the moving time
        long movingTime = ReflectionHelpers.getField(driver.speedometer(), "movingTime");
        driver.fix(20f);
        long added = (long) ReflectionHelpers.getField(driver.speedometer(), "movingTime") - movingTime;
        assertTrue(String.valueOf(added), added < 5000);
    }

    @Test
    public void limitRulesNeedAPreviousReadingAndPassTheFilters() {
        // The active limits array is filled in place. Rules 0 to 3 take parameter 0 with no place
        // or weather filter, and later slots add one filter each.
        AlertProfile[] limits = a.getProfilesFragment().getActiveLimits();
        for (int rule = 0; rule < 4; rule++) {
            limits[rule] = limit(rule, 0, 0, 0);
        }
        limits[4] = limit(2, 0, 1, 0);   // town only
        limits[5] = limit(2, 0, 0, 2);   // rain only
        limits[6] = limit(2, 1, 0, 0);   // braking distance above 60 m
        limits[7] = limit(3, 3, 0, 0);   // braking time below 60 s
        limits[8] = limit(2, 2, 0, 0);   // acceleration: never checked
        // assertSelected checks only the nine expected entries, so the test never reads the null
        // in slot 9.
        limits[9] = null;

        // With parameter 0, rule 0 fires on 50 then 70, an upward crossing, but not on the first
        // 70, which has no reading before it. Rule 1 fires on 70 then 50, a downward crossing.
        // Rule 2 holds while the speed is 70 or 80, and rule 3 holds while it is 50.
        driver.fix(70 * KMH);
        // Limit 7 is selected on every fix because braking time at these speeds stays under 60 s.
        // Limits 4 and 5 stay off because neither town nor rain is chosen yet.
        assertSelected(limits, false, false, true, false, false, false, false, true, false);
        driver.fix(50 * KMH);
        assertSelected(limits, false, true, false, true, false, false, false, true, false);
        driver.fix(70 * KMH);
        assertSelected(limits, true, false, true, false, false, false, false, true, false);
        // At 80 km/h the dry braking distance is about 17.8 + 30.9 = 49 m by the model in
        // fixesFillTheSpeedometer, still under 60, so limit 6 stays off.
        driver.fix(80 * KMH);
        assertSelected(limits, false, false, true, false, false, false, false, true, false);

        driver.speedo(R.id.id_town_btn).performClick();
        driver.speedo(R.id.id_rain_btn).performClick();
        // Town and rain now match the filters of limits 4 and 5. At 150 km/h the braking distance
        // passes 60 m, so limit 6 joins them, while limit 8 stays off.
        driver.fix(150 * KMH);
        assertSelected(limits, false, false, true, false, true, true, true, true, false);
    }

    /**
     * Gives each limit an id of 20 plus its rule, so limits that share a rule share an id. The
     * test reads only their selected flags, not their segments.
     */
    private static AlertProfile limit(int rule, int parameter, int place, int weather) {
        AlertProfile limit = new AlertProfile();
        limit.id = 20 + rule;
        limit.rule = rule;
        limit.limitParam = parameter;
        limit.place = place;
        limit.weather = weather;
        limit.indicationType = 1;
        return limit;
    }

    /**
     * Compares the first expected.length limits by index and names the index in the failure
     * message.
     */
    private static void assertSelected(AlertProfile[] limits, boolean... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("limit " + i, expected[i], limits[i].selected);
        }
    }

    @Test
    public void digitDisplaysChooseWhatASlotShowsAndResetValues() {
        driver.drive(20f, 20f);
        ViewGroup bigSpeed = driver.speedo(R.id.id_big_speed_value);
        // Clicking a digit opens its display's popup menu. Choosing the big braking-distance item
        // swaps the big slot from speed to braking distance.
        bigSpeed.getChildAt(2).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.id_show_big_bw, 0);
        assertEquals(View.VISIBLE, ((ViewGroup) driver.speedo(R.id.id_big_bw_value)).getChildAt(0).getVisibility());
        assertEquals(View.GONE, bigSpeed.getChildAt(0).getVisibility());

        ((ViewGroup) driver.speedo(R.id.id_bw_value)).getChildAt(0).performClick();
        // Resetting the maximum from the braking-distance slot's menu shows 0 at once.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.id_reset_max_speed, 0);
        assertEquals("  0", text(R.id.id_max_speed_value));
        ((ViewGroup) driver.speedo(R.id.id_bw_value)).getChildAt(0).performClick();
        // A second popup from the same slot then sets that slot to show the maximum speed.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.id_show_max_speed, 0);

        // The trip is set to 5000 and then reset through the braking-time slot's menu, which
        // brings the active profile's trip to 0.
        a.getProfilesFragment().setTrip(5000);
        ((ViewGroup) driver.speedo(R.id.id_bt_value)).getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.id_reset_trip_b, 0);
        assertEquals(0, a.getProfilesFragment().getActiveProfile().trip);
        // The slot choices end up under "central_indicator" in the settings preferences, and 13 is
        // what this sequence leaves there.
        assertEquals(13, a.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("central_indicator", 0));

        // After the activity is destroyed and started again, the slots come back as chosen: big
        // braking distance shown, maximum speed in the braking-distance slot, and the
        // braking-distance digits hidden.
        driver.controller.pause().stop().destroy();
        driver.start();
        assertEquals(View.VISIBLE, ((ViewGroup) driver.speedo(R.id.id_big_bw_value)).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) driver.speedo(R.id.id_max_speed_value)).getChildAt(0).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) driver.speedo(R.id.id_bw_value)).getChildAt(0).getVisibility());
    }

    @Test
    public void narratorSpeaksSpeedThenBrakingDistanceEachStep() throws InterruptedException {
        SoundPool pool = AppDriver.loadedSounds();
        driver.drive(0f);
        driver.idleFor(2000);
        // 60 km/h is spoken as the single clip for 60.
        driver.fix(60 * KMH);
        assertTrue(AppDriver.played(pool, R.raw.en_60));

        Thread.sleep(1900);   // the speech queue holds a clip for its real playing time
        driver.idleFor(2000);
        // Narrator mode 2 also speaks the braking distance, and 41 m is spoken as the clip for 40
        // followed by the clip for 1.
        a.getProfilesFragment().getActiveProfile().narrator = 2;
        driver.fix(20f);   // braking distance 41 m
        assertTrue(AppDriver.played(pool, R.raw.en_40));
        assertTrue(AppDriver.played(pool, R.raw.en_1));
    }
}
