/*
 * Checks how MainActivity acts on permission results for each request code, calling
 * onRequestPermissionsResult directly with one-entry GRANTED or DENIED arrays. In the first test
 * the app asks with code 0 at start and has no Logger yet. Denials and an unknown code then change
 * nothing, while grants for codes 0 and 1 create the Logger and open the track chooser. The second
 * test starts from a satellite-status event with location denied, goes through the rationale
 * dialog to a code 2 request, and then to its granted answer.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.GpsStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** PermissionHelper: which request code leads where, on a grant and on a denial. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * 0 and -1 are the PackageManager values PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int[] GRANTED = {0};
    private static final int[] DENIED = {-1};

    @Test
    public void storageGrantsStartLoggingOrTheChooserAndDenialsDoNothing() {
        AppDriver driver = new AppDriver(true, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = driver.start();
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(Logger.getInstance());
        // Denials of codes 0 and 1 and a grant for code 7 each leave no Logger and no toast; code
        // 7 is ignored even when granted.
        a.onRequestPermissionsResult(0, new String[0], DENIED);
        a.onRequestPermissionsResult(1, new String[0], DENIED);
        a.onRequestPermissionsResult(7, new String[0], GRANTED);
        assertNull(Logger.getInstance());
        assertNull(ShadowToast.getLatestToast());

        // A grant for code 0 creates the Logger, and a grant for code 1 opens the dialog titled
        // with the track-chooser string.
        a.onRequestPermissionsResult(0, new String[0], GRANTED);
        assertNotNull(Logger.getInstance());
        a.onRequestPermissionsResult(1, new String[0], GRANTED);
        assertEquals(a.getString(R.string.str_choose_track), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void satelliteStatusAsksLocationAgainAndItsAnswerCountsOrTellsOfDenial() {
        AppDriver driver = new AppDriver();
        MainActivity a = driver.start();
        // Location is denied and a rationale is due, so the satellite event asks again through the
        // rationale dialog; its negative button leads to the denial toast.
        driver.gps().setSatellites(5, 4);
        shadowOf(driver.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(driver.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        driver.gps().sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        AlertDialog rationale = AppDriver.dialog(a.getString(R.string.permission_gps_rationale));
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.idle();
        assertEquals(a.getString(R.string.permission_gps_denied), ShadowToast.getTextOfLatestToast());

        driver.gps().sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        AppDriver.dialog(a.getString(R.string.permission_gps_rationale)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle();
        // The positive button issues a new request with code 2; after the grant, its result makes
        // the GPS field show "04", and the denial toast remains the only toast shown.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(2, new String[0], GRANTED);
        assertEquals("04", com.zaltefen.safe_speed_free.UI.Lcd.shown(driver.view(R.id.id_gps_value)));
        assertTrue(ShadowToast.shownToastCount() == 1);
    }
}
