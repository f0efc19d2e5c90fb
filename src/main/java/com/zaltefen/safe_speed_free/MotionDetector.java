/*
 * Turns accelerometer readings into a moving-or-still answer. start registers this object with the
 * default accelerometer, and each reading that strays from standard gravity stamps lastMovement
 * with the elapsed-realtime clock. isMoving compares that stamp with the current clock. After stop
 * no stamp is written, so isMoving turns false once the hold has run out.
 */
package com.zaltefen.safe_speed_free;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells from the accelerometer whether the phone moves. It reports not moving until an
 * acceleration that differs from gravity by more than THRESHOLD is sensed, and moving for
 * HOLD_MS after the last such reading.
 */
public class MotionDetector implements SensorEventListener {

    private static final float THRESHOLD = 0.6f;   // m/s^2
    private static final long HOLD_MS = 10000;

    private final SensorManager sensorManager;
    /**
     * -1 marks that no movement has been sensed yet, which isMoving treats as still.
     */
    private long lastMovement = -1;

    public MotionDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Without an accelerometer nothing is registered and isMoving stays false.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public boolean isMoving() {
        return lastMovement >= 0 && SystemClock.elapsedRealtime() - lastMovement < HOLD_MS;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        // Standard gravity is about 9.81, so a reading of (0, 0, 10.5) differs by 0.69 and counts
        // as movement, while (0, 0, 10.2) differs by about 0.39 and does not.
        if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > THRESHOLD) {
            lastMovement = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
