package com.evtevex.alkopoliya.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.evtevex.alkopoliya.managers.MySharedPreferences;

/**
 * Counts shakes from accelerometer readings and reports the running count to the listener.
 */
public class ShakeDetector implements SensorEventListener {

    /*
     * The gForce that is necessary to register as shake.
     * You need real androidDevice to set (not emulator)
     */
    private float shakeThresholdGravity = MySharedPreferences.getKubikShakeSensitivity();
    /**
     * A shake more than this long after the last counted one starts the count again from 1.
     */
    private final static int SHAKE_COUNT_RESET_TIME_MS = 3000;
    /**
     * Readings above the threshold within this time after a counted shake are dropped, so one
     * shake counts once.
     */
    private final static int SHAKE_SLOP_TIME_MS = 500;

    private OnShakeListener mListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    public interface OnShakeListener {
        void onShake(int count);
    }

    public void setShakeThresholdGravity(float shakeThresholdGravity) {
        this.shakeThresholdGravity = shakeThresholdGravity;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With no listener the readings are not processed and the count does not change.
        if (mListener != null) {
            float x = event.values[0];// "0" - x
            float y = event.values[1];// "1" - y
            float z = event.values[2];// "2" - z

            // Converting to g units lets the threshold be compared with total force: at rest it is
            // about 1.
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > shakeThresholdGravity) {
                final long now = System.currentTimeMillis();

                // ignore shake events too close to each other (500ms)
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }

                // reset the shake count after 3 seconds of no shakes
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0;
                }

                mShakeTimestamp = now;
                mShakeCount++;

                mListener.onShake(mShakeCount);
            }
        }
    }
}
