/*
 * Routes MainActivity's runtime permission requests. Each request method either calls the matching
 * activity action at once or asks the system with its own request code, and
 * onRequestPermissionsResult maps that code back to the same action. Code 0 is write storage then
 * setupLogging, 1 is read storage then showSettingsDialog, 2 is location then updateGpsSatellites,
 * and 3 is location then startGps. The location paths can first call showGpsRationale, handing it
 * a callback object that repeats the request or reports denial.
 */
package com.zaltefen.safe_speed_free;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import a.a.a_2;

/**
 * Helper for {@linkplain android.Manifest.permission Runtime Permissions}.
 */
final class PermissionHelper {

    private static final String[] WRITE_STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] READ_STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * LOCATION_PERMISSIONS and LOCATION_PERMISSIONS_RETRY hold the same permission; they differ
     * only in the request code and follow-up used with them.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] LOCATION_PERMISSIONS_RETRY = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static void requestWriteStorage(MainActivity activity) {
        // The (Context) cast selects the a.a.b.a overload with a Context parameter; the uncast
        // calls in the location methods select a different overload.
        if (a.a.b.a((Context) activity, WRITE_STORAGE_PERMISSIONS)) {
            activity.setupLogging();
        } else {
            // Code 0 must stay in step with case 0 of onRequestPermissionsResult, which runs
            // setupLogging.
            ActivityCompat.requestPermissions(activity, WRITE_STORAGE_PERMISSIONS, 0);
        }
    }

    static void requestReadStorage(MainActivity activity) {
        if (a.a.b.a((Context) activity, READ_STORAGE_PERMISSIONS)) {
            activity.showSettingsDialog();
        } else {
            ActivityCompat.requestPermissions(activity, READ_STORAGE_PERMISSIONS, 1);
        }
    }


    /**
     * Same three-way choice as requestLocation, but with code 3, whose follow-up is startGps
     * rather than updateGpsSatellites.
     */
    static void requestLocationWithRationale(MainActivity activity) {
        if (a.a.b.a((Context) activity, LOCATION_PERMISSIONS_RETRY)) {
            // Already has permission, do the thing
            activity.startGps();
        } else if (a.a.b.a(activity, LOCATION_PERMISSIONS_RETRY)) {
            // Needs to show rationale
            activity.showGpsRationale(new FineLocationRationaleRetry(activity));
        } else {
            // Ask for permission
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS_RETRY, 3);
        }
    }

    static void requestLocation(MainActivity activity) {
        if (a.a.b.a((Context) activity, LOCATION_PERMISSIONS)) {
            // Already has permission, do the thing
            activity.updateGpsSatellites();
        } else if (a.a.b.a(activity, LOCATION_PERMISSIONS)) {
            // Should show rationale
            activity.showGpsRationale(new FineLocationRationale(activity));
        } else {
            // Ask for permission
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 2);
        }
    }

    /**
     * a.a.b.a on grantResults picks the branch. For codes 0 and 1 the other outcome does nothing,
     * while for 2 and 3 it calls showGpsDenied. Unknown codes are ignored.
     */
    static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (a.a.b.a(grantResults)) {
                    // Granted
                    activity.setupLogging();
                }
                break;

            case 1:
                if (a.a.b.a(grantResults)) {
                    // Granted
                    activity.showSettingsDialog();
                }
                break;

                case 2:
                if (a.a.b.a(grantResults)) {
                    // Granted
                    activity.updateGpsSatellites();
                } else {
                    activity.showGpsDenied();
                }
                break;
                case 3:
                if (a.a.b.a(grantResults)) {
                    // Granted
                    activity.startGps();
                } else {
                    activity.showGpsDenied();
                }
                break;


            default:
                break;
        }
    }


    /**
     * Callback passed to showGpsRationale. The weak reference lets the activity be collected while
     * this object is still held; if it has been, both methods return without acting.
     */
    private static final class FineLocationRationale implements a_2 {

        private final WeakReference<MainActivity> activityRef;

        private FineLocationRationale(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void a() {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Repeats the request with code 2, so the answer comes back through case 2 of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 2);
        }

        @Override
        public void b() {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showGpsDenied();
        }
    }

    /**
     * Same as FineLocationRationale but with code 3, so a grant leads to startGps.
     */
    private static final class FineLocationRationaleRetry implements a_2 {

        private final WeakReference<MainActivity> activityRef;

        private FineLocationRationaleRetry(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void a() {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Code 3 routes the answer to case 3, which calls startGps or showGpsDenied.
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS_RETRY, 3);
        }

        @Override
        public void b() {
            MainActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showGpsDenied();
        }
    }

}
