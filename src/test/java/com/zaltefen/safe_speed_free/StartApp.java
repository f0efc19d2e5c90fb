/*
 * Opens the clock menu, starts the built-in track, then idles 1000 ms at a time for 75 steps. Each
 * step prints the message line and the speed, braking distance, braking time and trip A as
 * Lcd.shown reads them. It asserts nothing, so it fails only if the app throws.
 */
package com.zaltefen.safe_speed_free;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.zaltefen.safe_speed_free.UI.Lcd.shown;

/**
 * Starts the app from Splash (location permission granted, GPS on), picks the built-in track from
 * the main menu and prints, each second, the message line and what the speedometer shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        AppDriver driver = new AppDriver();
        driver.start();
        driver.view(R.id.id_clock).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.id_menu_play_std, 0);
        TextView message = driver.view(R.id.id_msg_value);
        for (int second = 1; second <= 75; second++) {
            driver.idleFor(1000);
            System.out.printf("%3d s | %-30s | speed %s km/h | braking %s m %s s | trip A %s km%n", second,
                    message.getText(), shown(driver.speedo(R.id.id_big_speed_value)),
                    shown(driver.speedo(R.id.id_bw_value)), shown(driver.speedo(R.id.id_bt_value)),
                    shown(driver.speedo(R.id.id_trip_a_value)));
        }
    }
}
