/*
 * Replaces Robolectric's LocationManager shadow for GPS status. Added listeners go into a private
 * list, and sendGpsEvent calls each one with an event code. getGpsStatus wraps whatever
 * setSatellites built last. A run calls setSatellites before sending GPS_EVENT_SATELLITE_STATUS,
 * so a listener that reads getGpsStatus in its callback sees the new counts.
 */
package com.zaltefen.safe_speed_free;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the GPS device under Robolectric (named in the README). Robolectric's location
 * shadow refuses the GpsStatus calls above API 30 whatever the app targets, while a device keeps
 * them for an app that targets 28. This shadow keeps the GpsStatus listeners, lets a run hand
 * them events, and answers getGpsStatus with the satellites a run sets.
 */
@Implements(LocationManager.class)
public class GpsShadowLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    /**
     * Starts with no satellites, so a status read before setSatellites reports none.
     */
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // A listener added twice is stored twice and gets each event twice; removal takes out one
        // copy.
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The passed status is ignored and a new one is built on every call; 0 is the time to
        // first fix.
        return GpsStatus.create(satellites, 0);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // A copy, so a listener that removes itself during sendGpsEvent does not break the loop.
        return new ArrayList<>(gpsListeners);
    }

    /** Sets the satellites in view, of which the first usedInFix are used in the fix. */
    public void setSatellites(int inView, int usedInFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < inView; i++) {
            // Satellite ids run from 1, each with signal 30, elevation 45, azimuth 90, ephemeris
            // and almanac. A satellite is used in the fix only when its index is below usedInFix,
            // so (9, 6) gives ids 1 to 9 with 1 to 6 used.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f,
                    true, true, i < usedInFix, false, 0f, false, 0f);
        }
        satellites = builder.build();
    }

    /** Hands a GpsStatus event (GpsStatus.GPS_EVENT_*) to every listener. */
    public void sendGpsEvent(int event) {
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(event);
        }
    }
}
