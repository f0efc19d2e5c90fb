/*
 * Plays GPS tracks from the clock menu and checks the speed digits, the message line and the live
 * GPS status listeners as playback starts, runs and ends. menu() asserts the item was handled and
 * idles afterwards, so the item's effects are visible to the next check. The file test writes CSV
 * files into the log folder on external storage, grants read permission by hand and picks files
 * from the chooser dialog. Each test builds its own AppDriver because the file test needs one made
 * with extra permissions.
 */
package com.zaltefen.safe_speed_free;

import static com.zaltefen.safe_speed_free.UI.Lcd.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 5 and 6: the built-in track and track files, with wrong headers, a short row, a bad number and a lost file. */
@RunWith(RobolectricTestRunner.class)
public class TrackPlaybackTest {

    /**
     * A playable file starts with these columns. The seventh column is speed in m/s, so a row with
     * 10 there shows 36.
     */
    private static final String HEADER = "time,lat,lon,alt,accuracy,bearing,speed,satellites\n";

    private AppDriver driver;
    private MainActivity a;

    private void menu(int item) {
        driver.view(R.id.id_clock).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0));
        driver.idle();
    }

    private String speed() {
        return shown(driver.speedo(R.id.id_big_speed_value));
    }

    @Test
    public void builtInTrackPlaysRowBySecondUntilItEnds() {
        driver = new AppDriver();
        a = driver.start();
        driver.idleFor(4000);
        String profileMessage = driver.message();
        menu(R.id.id_menu_play_std);
        // While the built-in track plays, the activity has no GPS status listener registered.
        assertTrue(driver.gps().getGpsStatusListeners().isEmpty());
        driver.idleFor(4000);
        assertEquals(a.getString(R.string.str_gps_playback_mode), driver.message());
        String early = speed();
        driver.idleFor(20000);
        // 20 s in, the speed is past 60 km/h, while the reading taken 4 s in was below 10, so the
        // rows play over time and not all at once.
        assertTrue(early + " -> " + speed(), Integer.parseInt(speed().trim()) > 60);
        assertTrue(Integer.parseInt(early.trim()) < 10);

        // 60 s more reaches the end. The message goes back to the one captured before playback,
        // previousSpeed is reset to -1, and one live listener is back.
        driver.idleFor(60000);
        assertEquals(profileMessage, driver.message());
        assertEquals(-1, AppDriver.field(driver.speedometer(), "previousSpeed"));
        assertEquals(1, driver.gps().getGpsStatusListeners().size());
    }

    @Test
    public void stopItemStopsPlayback() {
        driver = new AppDriver();
        a = driver.start();
        menu(R.id.id_menu_play_std);
        driver.idleFor(20000);
        menu(R.id.id_menu_stop_play);
        // Stopping shows the completion message, and 5 s later the speed is unchanged and the
        // single GPS listener is back.
        assertEquals(a.getString(R.string.str_gps_playback_completed), driver.message());
        String stopped = speed();
        driver.idleFor(5000);
        assertEquals(stopped, speed());
        assertEquals(1, driver.gps().getGpsStatusListeners().size());
    }

    @Test
    public void trackFileIsChosenAfterReadPermissionAndPlaysUntilAShortRow() throws IOException {
        driver = new AppDriver(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = driver.start();
        File dir = new File(Environment.getExternalStorageDirectory(), Logger.LOG_DIR_NAME);
        // a_wrong's header lacks the track columns. b_drive's third row "2,55.75" is short, so its
        // fourth row at 30 m/s never plays. c_short has only "time" as a header, and d_bad has
        // "east" where a longitude belongs.
        write(new File(dir, "a_wrong.csv"), "speed,lat,lon\n1,2,3\n");
        write(new File(dir, "b_drive.csv"), HEADER + "0,55.75,37.6,150,5,90,10,7\n1,55.75,37.6002,150,5,90,20,8\n2,55.75\n"
                + "3,55.75,37.6004,150,5,90,30,8\n");
        write(new File(dir, "c_short.csv"), "time\n");
        write(new File(dir, "d_bad.csv"), HEADER + "0,55.75,east,150,5,90,10,7\n");
        File gone = new File(dir, "e_gone.csv");
        // e_gone is listed in the chooser and deleted only after the menu opens, so picking it
        // fails when the file is read.
        write(gone, HEADER);

        menu(R.id.id_menu_play_file);
        // Without read permission the file menu asks for it with request code 1. The grant goes to
        // the shadow app, and the result is then handed to the activity by hand, where 0 is
        // PERMISSION_GRANTED.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // All five files are listed, with b_drive.csv second.
        assertEquals(5, chooser.getListView().getCount());
        assertEquals("b_drive.csv", chooser.getListView().getItemAtPosition(1));
        shadowOf(chooser).clickOnItem(1);
        driver.idleFor(500);
        // The first row's 10 m/s shows as 36 km/h, and its 7 satellites show as "07" on the
        // two-digit display.
        assertEquals(" 36", speed());
        assertEquals("07", shown(driver.view(R.id.id_gps_value)));
        driver.idleFor(1000);
        // The second row's 20 m/s shows 72. The short row then ends playback with the completion
        // message, and the speed stays at 72.
        assertEquals(" 72", speed());
        driver.idleFor(3000);
        assertEquals(a.getString(R.string.str_gps_playback_completed), driver.message());
        assertEquals(" 72", speed());

        // a file that cannot be played shows why, and live GPS comes back
        int[] items = {0, 2, 3, 4};
        int[] errors = {R.string.str_wrong_gps_track_format, R.string.str_wrong_gps_track_format,
                R.string.str_gps_track_read_error, R.string.str_gps_track_read_error};
        for (int i = 0; i < items.length; i++) {
            menu(R.id.id_menu_play_file);
            if (items[i] == 4) {
                assertTrue(gone.delete());
            }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items[i]);
            driver.idleFor(500);
            assertEquals(a.getString(errors[i]), driver.message());
            assertEquals(Color.RED, ((TextView) driver.view(R.id.id_msg_value)).getCurrentTextColor());
            assertEquals(1, driver.gps().getGpsStatusListeners().size());
        }
    }

    /**
     * Creates the log folder if it is missing and writes the text over any earlier file. The
     * writer is closed even if writing fails.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
